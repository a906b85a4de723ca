package com.zaldenia.runrun;

/**
 * One row of the stage table: [1] stars needed to unlock, [2] stars on offer, [3] earned-star
 * mask, [4] 1 once the extra life was taken, [5] 0 locked, 1 open, 2 cleared.
 */
public final class StageData {
    /**
     * saveStages writes these back whole, so all six columns round-trip.
     */
    int[] values;

    public StageData(final int[] values) {
        this.values = values;
    }
}
