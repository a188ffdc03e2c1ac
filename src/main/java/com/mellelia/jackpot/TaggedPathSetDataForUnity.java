package com.mellelia.jackpot;

import java.util.List;

/**
 * Tags and their paths for Unity, as two arrays of the same order.
 */
public class TaggedPathSetDataForUnity {
    /**
     * Both arrays follow the list's order, so tags[i] belongs with paths[i]; an empty list yields
     * empty arrays.
     */
    public TaggedPathSetDataForUnity(final List<TaggedPathSet> sets) {
        mTags = new String[sets.size()];
        mPaths = new String[sets.size()];
        for (int i = 0; i < sets.size(); i++) {
            mTags[i] = sets.get(i).getTag();
            mPaths[i] = sets.get(i).getPath();
        }
    }

    public String[] getTags() {
        return mTags;
    }

    public String[] getPaths() {
        return mPaths;
    }

    private final String[] mTags;

    private final String[] mPaths;
}
