package com.mellelia.jackpot;

/**
 * Strings handed to Unity, which reads them with getValues().
 */
public class StringsForUnity {
    /**
     * Keeps the array given, not a copy, so later changes show through.
     */
    public StringsForUnity(final String[] values) {
        mValues = values;
    }

    public String[] getValues() {
        return mValues;
    }

    private final String[] mValues;
}
