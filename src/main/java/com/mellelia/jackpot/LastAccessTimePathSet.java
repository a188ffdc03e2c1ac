/*
 * An immutable pair of a path and its last access time, both kept as strings.
 * LastAccessTimePathSetDataForUnity turns lists of these pairs into parallel arrays.
 */
package com.mellelia.jackpot;

/**
 * A path and its last access time.
 */
public class LastAccessTimePathSet {
    public LastAccessTimePathSet(final String path, final String lastAccessTime) {
        mPath = path;
        mLastAccessTime = lastAccessTime;
    }

    public String getPath() {
        return mPath;
    }

    public String getLastAccessTime() {
        return mLastAccessTime;
    }

    private final String mPath;

    private final String mLastAccessTime;
}
