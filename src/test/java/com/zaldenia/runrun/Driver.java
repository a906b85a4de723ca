package com.zaldenia.runrun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives MainActivity as a player would: it draws the game into a bitmap, waits until a button is
 * on the screen, touches it where GameView draws it, and presses back. Positions are in tiles.
 */
final class Driver {
    /**
     * Opaque ARGB values sampled from the screen; each must match the colour GameView draws that
     * button in.
     */
    static final int BLUE = 0xff0f9ef2, GOLD = 0xffffc500, RED = 0xffff0000, ORANGE = 0xffff9300;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final GameView view;
    final int tile;
    final int rows;
    final Bitmap screen;

    Driver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        view = activity.gameView;
        // The screen is 32 tiles wide, e.g. 320 px gives 10 px tiles.
        tile = view.getWidth() / 32;
        // This is one more than the whole rows that fit: 475 px with 10 px tiles gives 48, and so
        // does 470.
        rows = (view.getHeight() + tile - view.getHeight() % tile) / tile;
        // frame() draws into this, and pixel() reads it.
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    }

    static Driver launch() {
        return new Driver(Robolectric.buildActivity(MainActivity.class).setup());
    }

    // Waits out the logo and the title's fade, ready to touch the title.
    static Driver toTitle() {
        Driver d = launch();
        d.waitFor(() -> d.view.gameState == 7);
        d.waitForButton(12, d.rows - 6, 4, 3, GOLD);
        return d;
    }

    // Title, then PLAY, and waits for the level select's BACK button.
    static Driver toLevelSelect() {
        Driver d = toTitle();
        d.press(12, d.rows - 6, 4, 3, GOLD);
        d.waitForButton(2, d.rows - 4, 4, 1, BLUE);
        return d;
    }

    /**
     * Leaves a save as an earlier launch would: stages up to lastCleared cleared with all their
     * stars, the next one open.
     */
    static void save(int lastCleared, int lives, int score, int candy) {
        Application app = RuntimeEnvironment.getApplication();
        SaveManager.directory = app.getFilesDir();
        ArrayList<StageData> table = new ArrayList<>();
        SaveManager.loadStages(table, app);
        for (int i = 1; i <= lastCleared; i++) {
            // All stars earned gives mask (1 << offered) - 1, e.g. 3 offered gives 7.
            table.get(i).values[3] = (1 << table.get(i).values[2]) - 1;
            table.get(i).values[5] = 2;
        }
        // lastCleared must be at most 72 so that this row exists in the 74-row table.
        table.get(lastCleared + 1).values[5] = 1;
        SaveManager.saveStages(table, lives, score, candy);
    }

    // Taps a stage's button on the first page of the level select.
    void enterStage(int stage, int colour) {
        // Six buttons to a row, 5 tiles apart both ways; stage 8 is at column 7, row rows / 2 - 9.
        press(2 + (stage - 1) % 6 * 5, rows / 2 - 14 + (stage - 1) / 6 * 5, 3, 3, colour);
    }

    // On the intro: turns to the last hint page, if any, and taps START.
    void startStage() {
        // dialogueSet is -1 when the stage has no hint pages.
        int set = number("dialogueSet");
        if (set != -1) {
            waitFor(() -> {
                swipe(true);
                return number("dialogueIndex") == StoryScript.hintLines[set].length - 1;
            });
        }
        // The START button, gold, centred under the middle row.
        press(13, rows / 2 + 4, 6, 1, GOLD);
    }

    // Pauses with the back key and taps QUIT.
    void quit() {
        back();
        // The QUIT button on the pause screen.
        press(18, rows / 2 + 1, 4, 1, RED);
    }

    void waitForState(int state) {
        waitFor(() -> view.gameState == state);
    }

    // Stops the game's loop from touching anything after the test, as leaving the app does.
    void close() {
        controller.pause().stop().destroy();
    }

    void frame() {
        // Runs posted UI work, such as runOnUiThread calls from the loop thread, before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        view.draw(new Canvas(screen));
    }

    void waitFor(BooleanSupplier condition) {
        // The game's loop runs on its own thread in real time, so waits are capped at 30 s of wall
        // clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frame();
            // SystemClock.sleep moves Robolectric's clock, and the real sleep below lets the loop
            // thread run.
            SystemClock.sleep(10);
            pause(10);
        }
        // One more frame, so the screen shows the state that met the condition.
        frame();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    int pixel(int x, int y) {
        return screen.getPixel(x, y);
    }

    // A button is on the screen once its colour shows at its right edge.
    void waitForButton(int col, int row, int width, int height, int colour) {
        // Samples 2 px inside the right edge, at half the button's height.
        waitFor(() -> pixel((col + width) * tile - 2, row * tile + height * tile / 2) == colour);
    }

    // Waits for the button, then taps its middle until the screen changes, as touches are
    // ignored while a fade runs.
    void press(int col, int row, int width, int height, int colour) {
        waitForButton(col, row, width, height, colour);
        // Taps until gameState changes, so a button that keeps the state would time out here.
        byte before = view.gameState;
        waitFor(() -> {
            tap(col * tile + width * tile / 2, row * tile + height * tile / 2);
            return view.gameState != before;
        });
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatching through the decor view makes the touch reach GameView as a real one would.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    // A swipe of half the screen; to the left turns to the next page.
    void swipe(boolean left) {
        // Fixed pixel positions that do not scale with the tile size.
        touch(MotionEvent.ACTION_DOWN, left ? 240 : 80, 200);
        touch(MotionEvent.ACTION_UP, left ? 80 : 240, 200);
    }

    void back() {
        // Both down and up are sent, as Activity reacts to back on the up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frame();
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) {
        try {
            // Reads GameView's private fields by name, so renaming one breaks the tests only when
            // they run.
            Field field = GameView.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int number(String name) {
        // The field must be an int; any other type fails the cast to Integer.
        return this.<Integer>get(name);
    }

    int[] stage(int index) {
        return ((StageData) this.<ArrayList>get("stageList").get(index)).values;
    }

    Player player() {
        return get("player");
    }
}
