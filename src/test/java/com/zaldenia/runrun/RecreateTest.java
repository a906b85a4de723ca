/*
 * Recreates MainActivity through Robolectric's controller, as Android does on rotation, and checks
 * what GameView restores. game() and table() turn a view's reflected fields into strings, so old
 * and new views are compared as a whole. A game in play must come back paused and resume past its
 * tick. A fast game must keep its speed, and the level select must keep the same stage table, also
 * after a fresh launch.
 */
package com.zaldenia.runrun;

import static com.zaldenia.runrun.Driver.BLUE;
import static com.zaldenia.runrun.Driver.ORANGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecreateTest {
    private Driver d;

    @After
    public void close() {
        d.close();
    }

    // Recreates the Activity as Android does on turning the phone; the old view keeps its state.
    private Driver recreate() {
        // recreate() swaps the controller's Activity, so a new Driver is built to pick up the new
        // view, tile size and screen bitmap.
        d.controller.recreate();
        return new Driver(d.controller);
    }

    private static String game(Driver g) {
        Player p = g.player();
        StringBuilder items = new StringBuilder();
        for (Sprite item : g.<Sprite[]>get("itemSprites")) {
            items.append(item.isActive() ? item.type : -1).append(',');
        }
        // Covers stage, lives, score, candies, jumps, player position, map tick and each item's
        // type, with -1 for an inactive item.
        return g.number("stage") + " " + g.number("lives") + " " + g.number("score") + " "
                + g.number("candyCount") + " " + p.jumpsLeft + " " + p.x + " " + p.y + " "
                + g.<GameWorld>get("stageMap").getTick() + " " + items;
    }

    private static String table(Driver g) {
        StringBuilder all = new StringBuilder();
        for (Object stage : g.<ArrayList>get("stageList")) {
            all.append(java.util.Arrays.toString(((StageData) stage).values));
        }
        return all.toString();
    }

    @Test
    public void aGameInPlayComesBackPausedAndResumes() throws InterruptedException {
        d = Driver.toLevelSelect();
        d.enterStage(1, BLUE);
        d.startStage();
        // Waits until 20 jumps and 5 candies, so the compared values are not the starting ones.
        d.waitFor(() -> d.player().jumpsLeft == 20 && d.number("candyCount") == 5);
        // Android pauses the Activity before it recreates it; the loop finishes its tick.
        d.controller.pause();
        Driver.pause(50);
        Driver before = d;
        d = recreate();
        assertEquals(5, d.view.gameState);
        // The old view's loop ends with its Activity.
        Thread oldLoop = before.get("thread");
        oldLoop.join(2000);
        assertFalse(oldLoop.isAlive());
        // The recreated game must match the paused one field for field.
        assertEquals(game(before), game(d));
        int tick = d.<GameWorld>get("stageMap").getTick();
        d.press(10, d.rows / 2 + 1, 6, 1, ORANGE);
        assertEquals(1, d.view.gameState);
        // Resuming with the orange button moves the map past the saved tick.
        d.waitFor(() -> d.<GameWorld>get("stageMap").getTick() > tick);
    }

    @Test
    public void aFastGameComesBackWithTenUnitsOfScrollAStep() {
        Driver.save(7, 3, 21, 0);
        d = Driver.toLevelSelect();
        d.enterStage(8, BLUE);
        d.startStage();
        d.waitFor(() -> d.<GameWorld>get("stageMap").getSpeed() == 1.25f);
        d.controller.pause();
        Driver.pause(50);
        d = recreate();
        GameWorld world = d.get("stageMap");
        assertEquals(1.25f, world.getSpeed(), 0);
        int tick = world.getTick();
        int distance = world.getDistance();
        d.press(10, d.rows / 2 + 1, 6, 1, ORANGE);
        d.waitFor(() -> world.getTick() >= tick + 4);
        // Back pauses again, so distance and tick are read from a still map after the short wait.
        d.back();
        Driver.pause(50);
        // At speed 1.25 each tick should cover about 10 units of distance, within a tolerance of
        // 3.
        assertEquals(10f, (world.getDistance() - distance) / (float) (world.getTick() - tick), 3f);
    }

    @Test
    public void aMenuScreenComesBackWithTheSameStageTable() {
        Driver.save(5, 4, 12, 7);
        d = Driver.toLevelSelect();
        String saved = table(d);
        for (int i = 0; i < 2; i++) {
            d = recreate();
            // Each recreation from the level select stays there (6) with all 74 rows unchanged.
            assertEquals(6, d.view.gameState);
            assertEquals(74, d.<ArrayList>get("stageList").size());
            assertEquals(saved, table(d));
        }
        assertEquals(7, d.number("candyCount"));
        d.close();
        d = Driver.launch();
        // A fresh launch must read the same table, which now comes from the save file instead of a
        // Bundle.
        assertEquals(saved, table(d));
    }
}
