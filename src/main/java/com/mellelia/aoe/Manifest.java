/*
 * Holds the package-qualified C2D_MESSAGE permission name as a constant string.
 */
package com.mellelia.aoe;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.mellelia.aoe.permission.C2D_MESSAGE";
	}
}
