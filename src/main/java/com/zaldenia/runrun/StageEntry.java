package com.zaldenia.runrun;

// One object of a stage layout: category, step, row, type and variant.
public final class StageEntry {
    /**
     * Five ints, overwritten in place by loadEntries and reused from stage to stage.
     */
    int[] data = new int[5];
}
