package com.zaldenia.runrun;

// One entry of a world's backdrop layout, as read by SaveManager.loadBackdrop().
public final class IntSnapshot {
    /**
     * Six ints: columns 1 to 6 of a backdrop line, without the world column.
     */
    int[] values;

    public IntSnapshot(final int[] values) {
        this.values = values;
    }
}
