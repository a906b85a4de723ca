/*
 * Plays stages end to end through Driver, touching the screen and reading GameView's fields by
 * reflection. Most tests first write a save with Driver.save. Then they reach a stage through the
 * title and level select, start it and wait for the run to begin. The checks cover jumps and their
 * count, candy and extra lives, and stars kept across replays. They also cover lives lost to
 * falls, hazards and quitting, and what losing the last life takes back. The last two tests cover
 * the hidden stage and the speed items. The @After method closes the Activity so its game loop
 * stops with the test.
 */
package com.zaldenia.runrun;

import static com.zaldenia.runrun.Driver.BLUE;
import static com.zaldenia.runrun.Driver.GOLD;
import static com.zaldenia.runrun.Driver.ORANGE;
import static com.zaldenia.runrun.Driver.RED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private Driver d;

    @After
    public void close() {
        d.close();
    }

    private void play(int stage, int colour) {
        // d is assigned before any wait, so close() in @After can reach the Activity this test
        // launched.
        d = Driver.toLevelSelect();
        d.enterStage(stage, colour);
        d.startStage();
        d.waitFor(() -> d.<Boolean>get("started"));
    }

    private boolean starOnScreen() {
        // Type 7 is the star item, the same type counted as stars in the layout data.
        for (Sprite item : d.<Sprite[]>get("itemSprites")) {
            if (item.isActive() && item.type == 7) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tapsJumpAndCandyGivesJumpsBack() {
        // At 99 candies, the next one makes 100, so the checks below expect a fourth life and a
        // count below 99.
        Driver.save(0, 3, 0, 99);
        play(1, BLUE);
        Player player = d.player();
        // The first candies fill the jumps up to 20, and the 100th candy is a life.
        d.waitFor(() -> player.jumpsLeft == 20);
        assertEquals(4, d.number("lives"));
        assertTrue(d.number("candyCount") < 99);
        d.waitFor(() -> player.state == 0);
        // State 0 is on the ground here; y grows downward, so a rise shows as a smaller y.
        float ground = player.y;
        d.touch(MotionEvent.ACTION_DOWN, 160, 200);
        // The press starts the jump at once and spends one of the 20 jumps.
        assertEquals(1, player.state);
        assertEquals(19, player.jumpsLeft);
        d.waitFor(() -> player.jumpCount == 0 && player.y < ground - 10);
        // Letting go early cuts the rise short, and a second tap in the air jumps again.
        d.touch(MotionEvent.ACTION_UP, 160, 200);
        // Releasing early gives state 4, and y never got 72 above the ground.
        assertEquals(4, player.state);
        assertTrue(player.y > ground - 72);
        d.touch(MotionEvent.ACTION_DOWN, 160, 200);
        assertEquals(1, player.state);
        assertEquals(1, player.jumpCount);
        assertEquals(18, player.jumpsLeft);
        d.touch(MotionEvent.ACTION_UP, 160, 200);
        // Taps on each landing until every jump is spent and the player is down again.
        d.waitFor(() -> {
            if (player.state == 0) {
                d.tap(160, 200);
            }
            return player.jumpsLeft == 0 && player.state == 0;
        });
        d.touch(MotionEvent.ACTION_DOWN, 160, 200);
        assertEquals(0, player.state);
        // With no jumps left the press does not jump; flashColorIndex 2 is the flash this refusal
        // is expected to show.
        assertEquals(2, d.number("flashColorIndex"));
    }

    @Test
    public void starsAndTheExtraLifeAreKeptAndNotOfferedAgain() {
        play(1, BLUE);
        // values[4] turns 1 when the stage's extra life is taken, taking lives from 3 to 4.
        d.waitFor(() -> d.stage(1)[4] == 1);
        assertEquals(4, d.number("lives"));
        d.waitForState(4);
        // Mask 7 holds all three stars and values[5] = 2 marks the stage cleared; bonus and score
        // both count those 3 stars.
        assertEquals(7, d.stage(1)[3]);
        assertEquals(2, d.stage(1)[5]);
        assertEquals(3, d.number("bonus"));
        assertEquals(3, d.number("score"));
        // The blue button on the cleared screen goes back to the stage's intro, and START replays
        // it.
        d.press(19, d.rows / 2 + 4, 4, 1, BLUE);
        assertEquals(0, d.view.gameState);
        d.press(13, d.rows / 2 + 4, 6, 1, GOLD);
        d.waitFor(() -> {
            // Checked on every frame of the replay: stars already earned never appear, and no
            // bonus, score or life is added.
            assertFalse(starOnScreen());
            return d.view.gameState == 4;
        });
        assertEquals(0, d.number("bonus"));
        assertEquals(3, d.number("score"));
        assertEquals(4, d.number("lives"));
        assertEquals(7, d.stage(1)[3]);
    }

    @Test
    public void fallingOrCrashingCostsALife() {
        // With stages up to 4 cleared, cleared buttons show gold and the open stage 5 shows blue.
        Driver.save(4, 5, 11, 0);
        play(2, GOLD);
        // Stage 2 opens with a gap: not jumping falls off the screen.
        d.waitForState(3);
        assertEquals(4, d.number("lives"));
        // This button on the life-lost screen (state 3) retries the same stage from its intro.
        d.press(9, d.rows / 2 + 4, 6, 1, BLUE);
        assertEquals(0, d.view.gameState);
        assertEquals(2, d.number("stage"));
        d.waitForButton(13, d.rows / 2 + 4, 6, 1, GOLD);
        // Back from the intro leads to the level select (state 6).
        d.back();
        assertEquals(6, d.view.gameState);
        // Stage 3 opens with a flame and stage 5 with a solid block: both make the player dizzy.
        for (int stage : new int[] {3, 5}) {
            d.enterStage(stage, stage == 3 ? GOLD : BLUE);
            d.startStage();
            d.waitFor(() -> d.player().dizzy);
            d.waitForState(3);
            // Red leaves the life-lost screen for the level select; two more losses bring lives
            // from 5 down to 2.
            d.press(19, d.rows / 2 + 4, 4, 1, RED);
            assertEquals(6, d.view.gameState);
        }
        assertEquals(2, d.number("lives"));
    }

    @Test
    public void losingTheLastLifeTakesStarsBackOrResetsProgress() {
        // Score 6 with one life: losing it here leaves 3 in score, 3 earned stars across stages 1
        // and 2, and lives refilled to 3, while stage 3 stays open.
        Driver.save(2, 1, 6, 0);
        play(3, BLUE);
        d.waitForState(2);
        assertEquals(3, d.number("score"));
        assertEquals(3, d.number("lives"));
        assertEquals(3, d.<java.util.ArrayList>get("bonusList").size());
        assertEquals(3, Integer.bitCount(d.stage(1)[3]) + Integer.bitCount(d.stage(2)[3]));
        // Stage 3 costs 3 stars, which are still there.
        assertEquals(1, d.stage(3)[5]);
        d.press(13, d.rows / 2 + 4, 6, 1, BLUE);
        assertEquals(6, d.view.gameState);
        // d is replaced below, so this run's Activity is closed first.
        d.close();
        // Score 3 this time: quitting the last life resets score to 0, clears stage 1's stars and
        // locks stage 2, and stage 1 shows as open after the button.
        Driver.save(2, 1, 3, 0);
        play(3, BLUE);
        d.quit();
        assertEquals(2, d.view.gameState);
        assertEquals(0, d.number("score"));
        assertEquals(0, d.stage(1)[3]);
        assertEquals(0, d.stage(2)[5]);
        d.press(13, d.rows / 2 + 4, 6, 1, BLUE);
        assertEquals(1, d.stage(1)[5]);
    }

    @Test
    public void backPausesAndQuitCostsALife() {
        play(1, BLUE);
        // Back pauses (5), orange resumes (1), and two backs in a row end in play again.
        d.back();
        assertEquals(5, d.view.gameState);
        d.press(10, d.rows / 2 + 1, 6, 1, ORANGE);
        assertEquals(1, d.view.gameState);
        d.back();
        d.back();
        assertEquals(1, d.view.gameState);
        d.quit();
        // Quitting counts as a lost life: the life-lost screen shows and lives drop from 3 to 2.
        assertEquals(3, d.view.gameState);
        assertEquals(2, d.number("lives"));
    }

    @Test
    public void slowDownOnStageFortyOpensTheHiddenStageAndRetryLeadsBack() {
        Driver.save(39, 3, 100, 0);
        play(40, BLUE);
        // Playing stage 40 through to its end lands on the intro of stage 71 rather than the
        // cleared screen.
        d.waitFor(() -> d.view.gameState == 0);
        assertEquals(71, d.number("stage"));
        d.startStage();
        // The GO! flash is over before the pause, or it would stay over the life-lost screen.
        d.waitFor(() -> !d.<Sequencer>get("blinkTimer").running);
        d.quit();
        assertEquals(3, d.view.gameState);
        // Retry from the life-lost screen returns to stage 40, not to the hidden stage.
        d.press(9, d.rows / 2 + 4, 6, 1, BLUE);
        assertEquals(0, d.view.gameState);
        assertEquals(40, d.number("stage"));
    }

    @Test
    public void speedUpDoublesTheScrollAndTheDrinkBringsItBack() {
        Driver.save(7, 3, 21, 0);
        play(8, BLUE);
        GameWorld world = d.get("stageMap");
        // 0.625 is the normal scroll speed; the wheels double it to 1.25 and the drink brings it
        // back.
        assertEquals(0.625f, world.getSpeed(), 0);
        d.waitFor(() -> world.getSpeed() == 1.25f);
        d.waitFor(() -> world.getSpeed() == 0.625f);
    }
}
