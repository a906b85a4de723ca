/*
 * Robolectric tests of the dialogue pages shown around a stage. Swipes turn the pages, buttons are
 * pressed by their expected colour, and pixel samples check the start button's colour and the
 * speech bubble.
 */
package com.zaldenia.runrun;

import static com.zaldenia.runrun.Driver.BLUE;
import static com.zaldenia.runrun.Driver.GOLD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    private static final int BUBBLE = 0xfffff8c0;
    private Driver d;

    @After
    public void close() {
        d.close();
    }

    /**
     * Draws a frame, then samples x 188, 5 pixels into tile row rows/2+4, the row holding the
     * page's buttons.
     */
    private int startColour() {
        d.frame();
        return d.pixel(188, (d.rows / 2 + 4) * d.tile + 5);
    }

    @Test
    public void hintPagesTurnAndStartComesOnTheLastPage() {
        d = Driver.toLevelSelect();
        d.enterStage(1, BLUE);
        assertEquals(0, d.number("dialogueSet"));
        // waitFor repeats the swipe until the index changes; swipe(true) moves forward a page and
        // swipe(false) moves back.
        d.waitFor(() -> {
            d.swipe(true);
            return d.number("dialogueIndex") == 1;
        });
        assertNotEquals(GOLD, startColour());
        d.waitFor(() -> {
            d.swipe(false);
            return d.number("dialogueIndex") == 0;
        });
        d.startStage();
        d.waitForState(4);
        // A cleared stage shows START and BACK on its first hint page.
        d.press(19, d.rows / 2 + 4, 4, 1, BLUE);
        assertEquals(0, d.number("dialogueIndex"));
        d.waitForButton(13, d.rows / 2 + 4, 6, 1, GOLD);
        d.press(2, d.rows / 2 + 4, 4, 1, BLUE);
        assertEquals(6, d.view.gameState);
    }

    @Test
    public void clearingAStoryStageShowsItsDialogueUntilSkipOrBack() {
        // Seeded progress lets stage 4 be entered; clearing it reaches state 10 with dialogue set
        // 0.
        Driver.save(3, 3, 9, 0);
        d = Driver.toLevelSelect();
        d.enterStage(4, BLUE);
        d.startStage();
        d.waitForState(10);
        assertEquals(0, d.number("dialogueSet"));
        d.waitFor(() -> {
            d.swipe(true);
            return d.number("dialogueIndex") == 1;
        });
        // The fairy (scenery 13) speaks this page: its bubble is drawn over it.
        int fairyX = 0;
        // Takes the x of an active scenery sprite of type 13; if several match, the last one wins.
        for (Sprite misc : d.<Sprite[]>get("miscSprites")) {
            if (misc.isActive() && misc.type == 13) {
                fairyX = (int) misc.x;
            }
        }
        // For example, with a tile of 16 and the fairy at x 100, bubbleX is 100 - 32 + 5 = 73,
        // sampled at y 149.
        int bubbleX = fairyX - 2 * d.tile + 5;
        d.waitFor(() -> d.pixel(bubbleX, 9 * d.tile + 5) == BUBBLE);
        // The GOLD button at column 24, row 10 skips the dialogue to state 4; the replay below
        // shows that back leads to the same state.
        d.press(24, 10, 6, 1, GOLD);
        assertEquals(4, d.view.gameState);
        d.press(19, d.rows / 2 + 4, 4, 1, BLUE);
        d.startStage();
        d.waitForState(10);
        d.waitForButton(24, 10, 6, 1, GOLD);
        d.back();
        assertEquals(4, d.view.gameState);
    }
}
