/*
 * Checks the raw data files through SaveManager under Robolectric. The stage table must have 74
 * rows, and stage 1 must need no stars to unlock. The layouts of stages 0 to 72 must each start
 * with a category 2 entry at step 0 and list entries in step order. The star entries in each
 * layout must match the stars its table row offers, and a finish must have ground under its
 * landing. Each of 18 worlds needs a palette entry and pieces in range, and a saved table must
 * read back with two extra rows.
 */
package com.zaldenia.runrun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ArrayList<StageData> stages() {
        ArrayList<StageData> table = new ArrayList<>();
        SaveManager.loadStages(table, context);
        return table;
    }

    @Test
    public void everyLayoutStartsOnGroundAndOffersItsStarsAndAFinishWithGroundAfterIt() {
        ArrayList<StageData> table = stages();
        assertEquals(74, table.size());
        assertEquals(0, table.get(1).values[1]);
        // loadEntries copies into existing slots, so each needs its own StageEntry before the
        // loop.
        StageEntry[] slots = new StageEntry[280];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new StageEntry();
        }
        for (int stage = 0; stage <= 72; stage++) {
            int count = SaveManager.loadEntries(slots, stage, context);
            String where = "stage " + stage;
            assertTrue(where, count > 0);
            assertArrayEquals(where, new int[] {2, 0}, new int[] {slots[0].data[0], slots[0].data[1]});
            int stars = 0;
            int finish = -1;
            for (int i = 0; i < count; i++) {
                int[] entry = slots[i].data;
                assertTrue(where, i == 0 || entry[1] >= slots[i - 1].data[1]);
                if (entry[0] == 4 && entry[3] == 7) {
                    // A star's variant mod 8 is one bit, and this AND fails if two stars claim the
                    // same bit.
                    assertEquals(where, 0, stars & entry[4] % 8);
                    stars |= entry[4] % 8;
                } else if (entry[0] == 4 && entry[3] == 9) {
                    finish = entry[1];
                }
            }
            if (stage > 0) {
                assertEquals(where, 0, table.get(stage).values[5]);
                // For a row offering 3 stars, bits 1, 2 and 4 must together make 7, which is (1 <<
                // 3) - 1.
                assertEquals(where, (1 << table.get(stage).values[2]) - 1, stars);
                // The finish reaches the player 29 steps after it appears; ground must be there.
                boolean landing = false;
                for (int i = 0; i < count; i++) {
                    int[] entry = slots[i].data;
                    // A ground entry counts if it starts by the arrival step and its length,
                    // variant times 2, runs past finish + 32: with finish 100, ground at 120 with
                    // variant 7 reaches 134, past 132.
                    landing |= entry[0] == 2 && entry[1] <= finish + 29 && entry[1] + entry[4] * 2 > finish + 32;
                }
                assertTrue(where, finish > 0 && landing);
            }
        }
    }

    @Test
    public void everyWorldHasAPaletteAndPieces() {
        for (int world = 0; world < 18; world++) {
            ArrayList<IntSnapshot> backdrop = new ArrayList<>();
            SaveManager.loadBackdrop(backdrop, world, context);
            assertTrue(backdrop.size() > 1);
            assertTrue(backdrop.get(0).values[0] < GameView.palette.length);
            for (IntSnapshot piece : backdrop.subList(1, backdrop.size())) {
                assertTrue(piece.values[0] < 35);
            }
        }
    }

    @Test
    public void savedProgressReadsBackWithItsTrailingEntries() {
        SaveManager.directory = new java.io.File(context.getFilesDir(), "fresh");
        SaveManager.directory.mkdirs();
        ArrayList<StageData> read = stages();
        // With no save file, findSave returns -1 and the fresh 74-row table stays in read.
        assertEquals(-1, SaveManager.findSave(read));
        assertEquals(74, read.size());
        ArrayList<StageData> table = stages();
        table.get(3).values[3] = 5;
        SaveManager.saveStages(table, 7, 2, 42);
        SaveManager.findSave(read);
        // 74 stages plus the two rows saveStages appends.
        assertEquals(76, read.size());
        assertArrayEquals(new int[] {0, 3, 3, 5, 0, 0}, read.get(3).values);
        assertArrayEquals(new int[] {7, 2, 42}, java.util.Arrays.copyOf(read.get(74).values, 3));
    }
}
