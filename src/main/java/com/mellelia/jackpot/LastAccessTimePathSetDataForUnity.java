package com.mellelia.jackpot;

import java.util.List;

/**
 * Paths and their last access times for Unity, as two arrays of the same order.
 */
public class LastAccessTimePathSetDataForUnity {
    /**
     * Index i of both arrays comes from the same set, so Unity pairs them by position; an empty
     * list gives two empty arrays.
     */
    public LastAccessTimePathSetDataForUnity(final List<LastAccessTimePathSet> sets) {
        mPaths = new String[sets.size()];
        mLastAccessTimes = new String[sets.size()];
        for (int i = 0; i < sets.size(); i++) {
            mPaths[i] = sets.get(i).getPath();
            mLastAccessTimes[i] = sets.get(i).getLastAccessTime();
        }
    }

    public String[] getPaths() {
        return mPaths;
    }

    public String[] getLastAccessTimes() {
        return mLastAccessTimes;
    }

    private final String[] mPaths;

    private final String[] mLastAccessTimes;
}
