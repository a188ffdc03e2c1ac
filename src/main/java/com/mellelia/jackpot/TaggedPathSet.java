/*
 * An immutable pair of a tag and a path. TaggedPathSetDataForUnity splits lists of these pairs
 * into parallel arrays.
 */
package com.mellelia.jackpot;

/**
 * A path and its tag.
 */
public class TaggedPathSet {
    public TaggedPathSet(final String tag, final String path) {
        mTag = tag;
        mPath = path;
    }

    public String getTag() {
        return mTag;
    }

    public String getPath() {
        return mPath;
    }

    private final String mTag;

    private final String mPath;
}
