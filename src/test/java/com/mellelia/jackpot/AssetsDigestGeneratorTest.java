/*
 * Checks that AssetsDigestGenerator gives an asset's SHA-256 as hex of its bytes, and that a
 * missing asset reports unavailable with a null digest.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.mellelia.aoe.AppHost;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsDigestGeneratorTest {
	@Test
	public void digestOfAnAssetIsTheDigestOfItsBytes() throws Exception {
		AppHost.launch();
		// %064x on a positive BigInteger pads with leading zeros, so the expected digest is always
		// 64 hex digits.
		byte[] bytes = MessageDigest.getInstance("SHA-256").digest("hello-asset\n".getBytes("UTF-8"));
		assertEquals(String.format("%064x", new BigInteger(1, bytes)), AssetsDigestGenerator.open("digest.txt").get("SHA-256"));

		AssetsDigestGenerator missing = AssetsDigestGenerator.open("missing.txt");
		assertFalse(missing.available());
		assertNull(missing.get("SHA-256"));
	}
}
