/*
 * Robolectric tests drive the app through Driver from launch to the title, level select, stage
 * intro and play. They assert on gameState numbers, on values read by name through number and
 * stage, and on screen pixels. Each test builds its own Driver, either by launch or by a helper
 * that walks to a screen, and close() shuts it down after every test. Driver.save seeds progress
 * before a launch, and a later launch checks what the earlier one stored.
 */
package com.zaldenia.runrun;

import static com.zaldenia.runrun.Driver.BLUE;
import static com.zaldenia.runrun.Driver.GOLD;
import static com.zaldenia.runrun.Driver.RED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * These are ARGB colours compared against d.pixel; GREY marks a locked stage cell and WAVES is
     * what wavesShown searches for.
     */
    private static final int GREY = 0xff999999, WAVES = 0xff20a040;
    private Driver d;

    @After
    public void close() {
        d.close();
    }

    /**
     * Scans a 30 by 20 pixel box (x 260 to 289, y 420 to 439) around the tap point 275,430 and
     * returns on the first WAVES pixel, so the check does not depend on the glyph's exact
     * position.
     */
    private boolean wavesShown() {
        for (int x = 260; x < 290; x++) {
            for (int y = 420; y < 440; y++) {
                if (d.pixel(x, y) == WAVES) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void launchShowsLogoThenTitle() {
        d = Driver.launch();
        // gameState is 8 straight after launch; waitFor polls until it turns to 7, the same state
        // the level select's back button returns to.
        assertEquals(8, d.view.gameState);
        d.waitFor(() -> d.view.gameState == 7);
    }

    @Test
    public void soundButtonSwitchesSoundOffAndOn() {
        d = Driver.toTitle();
        // The waves glyph beside the speaker shows while sound is on.
        assertTrue(wavesShown());
        // frame() redraws after each tap so the pixel scan sees the toggled state rather than the
        // previous drawing.
        d.tap(275, 430);
        d.frame();
        assertFalse(wavesShown());
        d.tap(275, 430);
        d.frame();
        assertTrue(wavesShown());
    }

    @Test
    public void playOpensLevelSelectAndBackReturnsToTitle() {
        d = Driver.toLevelSelect();
        // Index 5 of a stage's array is 1 for stage 1 and 0 for stage 2 here, matching the open
        // and locked colours checked next.
        assertEquals(1, d.stage(1)[5]);
        assertEquals(0, d.stage(2)[5]);
        // Stage 1 is drawn open, stage 2 locked, with its cost.
        assertEquals(BLUE, d.pixel(22, 115));
        assertEquals(GREY, d.pixel(72, 115));
        assertEquals(1, d.stage(2)[1]);
        // Leaving level select returns to state 7 and counts exactly one show on the interstitial
        // stub.
        d.press(2, d.rows - 4, 4, 1, BLUE);
        assertEquals(7, d.view.gameState);
        assertEquals(1, d.activity.interstitial.shown);
    }

    @Test
    @Config(qualifiers = "w320dp-h720dp")
    public void aTallScreenOpensLevelSelectWithEveryStageOnOnePage() {
        d = Driver.toLevelSelect();
        assertEquals(1, d.number("pageCount"));
    }

    @Test
    public void stageOneIntroStartsPlayAndBannersFollowTheScreens() {
        d = Driver.toLevelSelect();
        // The banner is hidden on level select, shown in state 0 after entering a stage, and
        // hidden again once play starts in state 1.
        assertEquals(View.GONE, d.activity.banner.getVisibility());
        d.enterStage(1, BLUE);
        assertEquals(0, d.view.gameState);
        assertEquals(1, d.number("stage"));
        assertEquals(View.VISIBLE, d.activity.banner.getVisibility());
        d.startStage();
        assertEquals(1, d.view.gameState);
        assertEquals(View.GONE, d.activity.banner.getVisibility());
    }

    @Test
    public void resetAsksThenNoKeepsAndYesWipesProgress() {
        // Seeded progress gives reset something to wipe; score 3 and stage(1)[3] of 7, checked
        // after No, come from this seed.
        Driver.save(1, 4, 3, 30);
        d = Driver.toLevelSelect();
        // The RED button at column 26 opens state 9; the BLUE button at column 8 backs out to
        // state 6 with nothing changed.
        d.press(26, d.rows - 4, 4, 1, RED);
        assertEquals(9, d.view.gameState);
        d.press(8, d.rows / 2 + 2, 6, 1, BLUE);
        assertEquals(6, d.view.gameState);
        assertEquals(3, d.number("score"));
        assertEquals(7, d.stage(1)[3]);
        d.press(26, d.rows - 4, 4, 1, RED);
        // After the RED button at column 20, score and candyCount drop to 0 and lives to 3, while
        // stage(1)[5] stays 1.
        d.press(20, d.rows / 2 + 2, 4, 1, RED);
        assertEquals(6, d.view.gameState);
        assertEquals(0, d.number("score"));
        assertEquals(3, d.number("lives"));
        assertEquals(0, d.number("candyCount"));
        assertEquals(0, d.stage(1)[3]);
        assertEquals(1, d.stage(1)[5]);
    }

    @Test
    public void progressSavedByOneLaunchIsReadByTheNext() {
        d = Driver.toLevelSelect();
        d.enterStage(1, BLUE);
        d.startStage();
        d.waitForState(4);
        d.press(9, d.rows / 2 + 4, 6, 1, GOLD);
        assertEquals(6, d.view.gameState);
        // Clearing stage 1 through the GOLD button sets stage 2's index 5 from 0 to 1.
        assertEquals(1, d.stage(2)[5]);
        int[] lifeScoreCandy = {d.number("lives"), d.number("score"), d.number("candyCount")};
        // clone() takes a snapshot before close(), so the later comparison is made against the
        // values from the first launch.
        int[] stageOne = d.stage(1).clone();
        d.close();
        d = Driver.launch();
        assertArrayEquals(lifeScoreCandy, new int[] {d.number("lives"), d.number("score"), d.number("candyCount")});
        assertArrayEquals(stageOne, d.stage(1));
        // After relaunch, stage 1's index 5 reads 2, not the 1 it held before the stage was
        // cleared, and stageList holds 74 entries.
        assertEquals(2, d.stage(1)[5]);
        assertEquals(74, d.<java.util.ArrayList>get("stageList").size());
    }
}
