/*
 * Runs a side-scrolling jump game inside one Android View. A background thread loops every few
 * milliseconds: while playing it advances the level through updateGame(), it ticks the Sequencer
 * timers the current screen uses, and it queues a redraw that onDraw() paints from the shared
 * fields. Each screen is a value of the byte gameState. Its entry actions live in setState(), and
 * onTouchEvent() and handleBack() move between screens. Level logic is handed to a GameWorld that
 * updates the same sprite arrays and Player drawn here, and per-stage progress lives in stageList,
 * loaded and saved through SaveManager. Positions use a 320-unit-wide logical space with ten units
 * per tile, and are multiplied by scale to reach pixels.
 */
package com.zaldenia.runrun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Acts both as the View that draws and as the Runnable whose thread drives the loop. The
 * constructor starts that thread unless shouldResume is true; in that case restoreState() starts
 * it once the saved run has been applied.
 */
public final class GameView extends View implements Runnable {
    /**
     * Opaque ARGB fill colors for the backdrop. renderBackdrop() picks one either from the
     * layout's first entry or from its variation argument. Every caller passes (stage - 1) % 4 or
     * 0 as the variation, so that path reaches only the first four colors.
     */
    final static int[]  palette = {
            0xffadd5e7,
            0xffb2f1b8,
            0xffffa861,
            0xff0046ba,
            0xfff9f8c5
    };

    private Context context;
    private Thread thread;
    /**
     * Fixed-size sprite pools passed to GameWorld in the constructor. GameWorld moves and
     * activates these exact instances, and onDraw() reads them, so both sides always see the same
     * objects.
     */
    private Sprite[] blockSprites = new Sprite[24];
    private Sprite[] enemySprites = new Sprite[16];
    private Sprite[] platformSprites = new Sprite[8];
    private Sprite[] itemSprites = new Sprite[24];
    private Sprite[] groundSprites = new Sprite[8];
    private Sprite[] miscSprites = new Sprite[11];
    /**
     * Current screen: 0 stage intro, 1 playing, 2 game over, 3 life lost, 4 stage clear, 5 paused,
     * 6 level select, 7 title, 8 logo splash, 9 reset confirmation, 10 story dialogue after a
     * clear. Entry actions run in setState(), but handleBack(), getDataForBundle() and the RESUME
     * button switch between 1 and 5 by plain assignment.
     */
    byte gameState = 0;
    /**
     * Set the first time the player stands on solid ground during a run. Until then taps do not
     * jump and scrollY stays 0. resetGame() clears it again.
     */
    private boolean started = false;
    /**
     * Vertical offset, in logical units, added to every sprite's y when drawing. It becomes
     * positive when the player climbs above y 60 during play, or above 120 on the dialogue screen,
     * so the view follows upward.
     */
    private int scrollY = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Pixel size of one tile, which is 10 logical units times scale. Every layout call positions
     * things in whole tiles of this size.
     */
    private int tileSize = 0;
    /**
     * tileSize divided by display density. Decoded bitmaps are scaled by tileScale / 64.
     */
    private float tileScale = 0.0f;
    private Paint paint = new Paint();
    /**
     * Holds the star bit mask earned on the last clear. updateGame() then converts it to a count
     * from 0 to 3, and that count sizes the clear screen's fade and its star reveal.
     */
    private int bonus = 0;
    /**
     * Total stars earned across stages. It is compared with each stage's values[1] to unlock that
     * stage, and a game over with more than 3 stars takes 3 away.
     */
    private int score = 0;
    /**
     * Candies collected in play. Reaching 100 converts them into one extra life.
     */
    private int candyCount = 0;
    private int lives = 3;
    /**
     * Index into stageList of the stage being played or selected. Stages 71 and 72 are entered
     * only through the warp in updateGame(), and their titles show "?" and "??" instead of a
     * number.
     */
    private int stage = 0;
    /**
     * Sum of values[2] over the stage rows. The level select shows it as the denominator next to
     * score.
     */
    private int totalStars = 0;
    /**
     * Animation and pacing timers. run() ticks only the ones the current state uses. Their index
     * picks frames for jumpTimer, swayTimer, bobTimer, arrowTimer and flashTimer. Their running
     * flag gates fades for fadeTimer and the tint and "GO!" overlay for blinkTimer. sceneTimer
     * pans the title backdrop.
     */
    private Sequencer jumpTimer = new Sequencer(6, 12);
    private Sequencer flashTimer = new Sequencer(5, 19);
    private Sequencer monsterTimer = new Sequencer(3, 16);
    private Sequencer swayTimer = new Sequencer(2, 8, 2);
    private Sequencer bobTimer = new Sequencer(3, 12);
    private Sequencer arrowTimer = new Sequencer(2, 19);
    private Sequencer skipTimer = new Sequencer(2, 48);
    private Sequencer fadeTimer = new Sequencer(10, 16, 1);
    private Sequencer blinkTimer = new Sequencer(25, 8, 1);
    private Sequencer sceneTimer = new Sequencer(640, 16);
    /**
     * Frame sets loaded by loadBitmapArray() from raw resources named prefix0, prefix1 and so on.
     * Each array's length must equal the number of numbered files.
     */
    private Bitmap[] blockBitmaps = new Bitmap[7];
    private Bitmap[] flameBitmaps = new Bitmap[3];
    private Bitmap[] piranhaBitmaps = new Bitmap[3];
    private Bitmap[] blueCrowBitmaps = new Bitmap[3];
    private Bitmap[] redCrowBitmaps = new Bitmap[3];
    private Bitmap[] greenCrowBitmaps = new Bitmap[3];
    private Bitmap[] ratBitmaps = new Bitmap[4];
    private Bitmap[] toadBitmaps = new Bitmap[2];
    private Bitmap[] bluePlatBitmaps = new Bitmap[2];
    private Bitmap[] redPlatBitmaps = new Bitmap[2];
    private Bitmap[] springBitmaps = new Bitmap[2];
    private Bitmap grayPlatBitmap;
    /**
     * Three tiles per ground type: the left end at type * 3, the middle at type * 3 + 1 and the
     * right end at type * 3 + 2. Twelve entries give four ground types.
     */
    private Bitmap[] baseBitmaps = new Bitmap[12];
    private Bitmap[] candyBitmaps = new Bitmap[5];
    private Bitmap starBitmap;
    private Bitmap lifeBitmap;
    private Bitmap wheelsBitmap;
    private Bitmap[] bubbleBitmaps = new Bitmap[2];
    private Bitmap[] miscBitmaps = new Bitmap[17];
    /**
     * Indexed by values[0] of each backdrop layout entry. Images 33 and 34 are stretched across
     * the buffer by renderBackdrop().
     */
    private Bitmap[] backdropBitmaps = new Bitmap[35];
    private Bitmap[] flashBitmaps = new Bitmap[3];
    /**
     * Filled by SaveManager.loadBackdrop() and emptied at the end of renderBackdrop(). Entry 0
     * carries the fill color index, and each later entry places one image.
     */
    private ArrayList backdropList = new ArrayList();
    /**
     * StageData rows, and the loops here start at index 1. values[1] is the star requirement,
     * values[2] the stage's star count, and values[3] the earned-star mask of bits 1, 2 and 4.
     * values[4] is set when a life item is taken and cleared when a life is lost. values[5] is 0
     * locked, 1 open or 2 cleared.
     */
    private ArrayList stageList = new ArrayList();
    /**
     * Each earned star is encoded as stage * 10 + bit. rebuildBonusList() rebuilds the list from
     * values[3], and deductStars() draws from it at random.
     */
    private ArrayList bonusList = new ArrayList();
    /**
     * Set to (stage - 1) / 4, so each group of four stages shares one backdrop layout.
     */
    private int worldIndex = 0;
    /**
     * Sound toggle on the title screen. playSound() requires both this and soundEnabled.
     */
    private boolean soundOn = true;
    private Random random = new Random();
    /**
     * Pixels per logical unit: the screen width rounded up to a multiple of 32, divided by 320.
     */
    private float scale = 0.0f;
    /**
     * Tile rows covering the screen height, rounded up.
     */
    private int rows = 0;
    /**
     * Number of stage buttons on one level-select page, in rows of six.
     */
    private int stagesPerPage = 0;
    /**
     * Level-select pages needed for all stages.
     */
    private int pageCount = 0;
    /**
     * Page currently shown on the level select.
     */
    private int mapPage = 0;
    /**
     * Window into levelBuffer that is copied onto fullRect each frame. Moving its left edge pans
     * the backdrop.
     */
    private Rect scrollRect;
    private Rect fullRect;
    /**
     * One SoundPool per effect, in the order the constructor loads them. playSound(i) plays
     * soundIds[i] from soundPools[i].
     */
    private SoundPool[] soundPools = new SoundPool[15];
    private int[] soundIds = new int[15];
    /**
     * One-shot latch so each screen's sound plays once. setState() and dialogue paging clear it.
     */
    private boolean sfxPlayed = false;
    private Bitmap charMapBitmap;
    private Bitmap logoBitmap;
    /**
     * Current line within the hint or story set. The game-over screen reuses it as a step counter
     * for its star-loss animation.
     */
    private int dialogueIndex = 0;
    /**
     * Row of StoryScript.hintLines in state 0 or of dialogueLines in state 10, or -1 when the
     * stage has no lines.
     */
    private int dialogueSet = 0;
    /**
     * Where the current touch went down, or -1 when it must not count. A button fires only when
     * both the down and the up positions fall inside it.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    /**
     * Passed in by the creator. Unlike soundOn, nothing here toggles it.
     */
    private boolean soundEnabled = true;
    /**
     * -1 means no overlay. Otherwise 0, 1 or 2 chooses the color drawFadeOverlay() paints for
     * flashFrames more frames.
     */
    private int flashColorIndex = -1;
    private int flashFrames = 0;
    /**
     * Copy of the current stage's values[5], taken when the stage starts and set to 2 on a clear.
     * At 2 candies stop counting and START is offered without reading the hints.
     */
    private int stageStatus = 0;
    private Bitmap glassesBitmap;
    /**
     * Lives lost since the last game over. On every fifth loss, setState(3) shows an interstitial
     * and resets the count.
     */
    private int deathCount = 0;
    private Bitmap playerBitmap;
    /**
     * GameWorld that advances the level and reports collisions, events, finish and distance. It
     * shares the player and every sprite array with this view.
     */
    private GameWorld stageMap;
    private Player player;
    /**
     * Backdrop prerendered at twice the screen width in RGB_565. scrollRect slides over it, so no
     * frame has to redraw the backdrop.
     */
    private Bitmap levelBuffer;
    private Bitmap messagesBitmap;
    /**
     * Glyph sizes for drawBitmapText() modes 0 to 4, from a full tile down to 88 percent of one.
     */
    private int[] tileSizes = new int[5];
    AdController host;

    /**
     * Measures the screen, loads every bitmap and sound, builds the sprite pools and the
     * GameWorld, and reads saved progress. Unless shouldResume is true it then enters the logo
     * splash and starts the loop. A resumed view waits for restoreState() to start the thread.
     */
    public GameView(Context context, boolean shouldResume, boolean soundEnabled) {
        super(context);
        this.requestFocus();
        this.context = context;
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // The context must implement AdController; otherwise this cast throws ClassCastException.
        host = (AdController) this.context;
        screenWidth = this.context.getResources()
                .getDisplayMetrics().widthPixels;
        screenHeight = this.context.getResources()
                .getDisplayMetrics().heightPixels;
        float density = this.context.getResources()
                .getDisplayMetrics().density;
        // Rounds the width up to the next multiple of 32 before dividing by 320. A 640-pixel width
        // gives scale 2.0 and tileSize 20; 1080 rounds up to 1088, giving scale 3.4 and tileSize
        // 34.
        if (screenWidth % 32 == 0) {
            scale = screenWidth / 320.0f;
        } else {
            scale = (screenWidth + 32 -
                    (screenWidth % 32)) / 320.0f;
        }
        tileSize = (int) (10.0f * scale);
        tileScale = tileSize / density;
        tileSizes[0] = tileSize;
        tileSizes[1] = tileSize;
        // Smaller sizes for the pulsing text modes. drawButton() passes flashTimer.index as the
        // mode, so button labels cycle through these sizes.
        tileSizes[2] = (int) (tileSize * 0.98);
        tileSizes[3] = (int) (tileSize * 0.92);
        tileSizes[4] = (int) (tileSize * 0.88);
        // Rounds the row count up, and adds a whole extra row when the height divides evenly. At
        // tileSize 20, a 360-pixel height gives (360 + 20) / 20 = 19, and 370 gives (370 + 20 -
        // 10) / 20 = 19.
        rows = (screenHeight + tileSize -
                (screenHeight % tileSize)) / tileSize;
        thread = new Thread(this);
        // The player, like every pooled sprite, is given the screen height in logical units rather
        // than pixels.
        player = new Player((int) ((float) screenHeight / scale));
        this.soundEnabled = soundEnabled;
        loadBitmapArray(blockBitmaps, "block", this.tileScale);
        loadBitmapArray(baseBitmaps, "base", this.tileScale);
        loadBitmapArray(piranhaBitmaps, "monster_piranha",
                this.tileScale);
        loadBitmapArray(flameBitmaps, "monster_flame",
                this.tileScale);
        loadBitmapArray(redCrowBitmaps, "monster_redcrow",
                this.tileScale);
        loadBitmapArray(greenCrowBitmaps, "monster_greencrow",
                this.tileScale);
        loadBitmapArray(blueCrowBitmaps, "monster_bluecrow",
                this.tileScale);
        loadBitmapArray(ratBitmaps, "monster_rat", this.tileScale);
        loadBitmapArray(toadBitmaps, "monster_toad", this.tileScale);
        loadBitmapArray(bluePlatBitmaps, "plat_blue", this.tileScale);
        loadBitmapArray(redPlatBitmaps, "plat_red", this.tileScale);
        loadBitmapArray(springBitmaps, "plat_spring", this.tileScale);
        grayPlatBitmap = loadBitmap("plat_gray", this.tileScale);
        loadBitmapArray(candyBitmaps, "collect_candy", this.tileScale);
        starBitmap = loadBitmap("collect_star", this.tileScale);
        lifeBitmap = loadBitmap("collect_life", this.tileScale);
        wheelsBitmap = loadBitmap("collect_wheels", this.tileScale);
        loadBitmapArray(bubbleBitmaps, "bubble", this.tileScale);
        loadBitmapArray(miscBitmaps, "misc", this.tileScale);
        loadBitmapArray(backdropBitmaps, "bckg", this.tileScale);
        loadBitmapArray(flashBitmaps, "flash", this.tileScale);
        // charmap is scaled to an 11 by 5 grid of tile-sized glyphs for drawBitmapText().
        // playersprites becomes 6 by 6 frames, each 3 by 3 tiles.
        charMapBitmap = Bitmap.createScaledBitmap(BitmapFactory.
                        decodeResource(getResources(), R.raw.charmap),
                tileSize * 11, tileSize * 5, true);
        playerBitmap = Bitmap.createScaledBitmap(BitmapFactory.
                        decodeResource(getResources(), R.raw.playersprites),
                tileSize * 18, tileSize * 18, true);
        logoBitmap = Bitmap.createScaledBitmap(BitmapFactory.
                        decodeResource(getResources(), R.raw.logo),
                tileSize * 10, tileSize * 4, true);
        glassesBitmap = Bitmap.createScaledBitmap(BitmapFactory.
                        decodeResource(getResources(), R.raw.myglasses),
                tileSize * 14, tileSize * 6, true);
        messagesBitmap = Bitmap.createScaledBitmap(BitmapFactory.
                        decodeResource(getResources(), R.raw.messages),
                tileSize * 10, tileSize * 9, true);
        // playSound() indexes follow this order, from 0 for sound_jump to 14 for sound_fail. Each
        // pool allows up to eight streams at once.
        soundPools[0] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[0] = soundPools[0].load(this.context, R.raw.sound_jump, 1);
        soundPools[1] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[1] = soundPools[1].load(this.context, R.raw.sound_crash, 1);
        soundPools[2] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[2] = soundPools[2].load(this.context, R.raw.sound_fruit, 1);
        soundPools[3] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[3] = soundPools[3].load(this.context, R.raw.sound_button, 1);
        soundPools[4] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[4] = soundPools[4].load(this.context, R.raw.sound_hit, 1);
        soundPools[5] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[5] = soundPools[5].load(this.context, R.raw.sound_spring, 1);
        soundPools[6] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[6] = soundPools[6].load(this.context, R.raw.sound_fall, 1);
        soundPools[7] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[7] = soundPools[7].load(this.context, R.raw.sound_drink, 1);
        soundPools[8] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[8] = soundPools[8].load(this.context, R.raw.sound_star, 1);
        soundPools[9] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[9] = soundPools[9].load(this.context, R.raw.sound_life, 1);
        soundPools[10] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[10] = soundPools[10].load(this.context, R.raw.sound_gover, 1);
        soundPools[11] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[11] = soundPools[11].load(this.context, R.raw.sound_chilli, 1);
        soundPools[12] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[12] = soundPools[12].load(this.context, R.raw.sound_win, 1);
        soundPools[13] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[13] = soundPools[13].load(this.context, R.raw.sound_lost, 1);
        soundPools[14] = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds[14] = soundPools[14].load(this.context, R.raw.sound_fail, 1);
        // The pools must exist before GameWorld is built, because it receives these same arrays.
        createSpritePools();
        stageMap = new GameWorld(
                player, enemySprites,
                blockSprites, platformSprites,
                itemSprites, groundSprites,
                miscSprites, this.context);
        // The buffer is twice the screen width so the backdrop can pan by up to one more screen.
        levelBuffer = Bitmap.createBitmap((
                screenWidth * 2), screenHeight,
                Bitmap.Config.RGB_565);
        // Density 0 stops the canvas from rescaling the buffer when it is drawn onto the view.
        levelBuffer.setDensity(0);
        fullRect = new Rect(0, 0, screenWidth, screenHeight);
        scrollRect = new Rect(0, 0, screenWidth, screenHeight);
        // A findSave() result of -1 means no saved table exists, so defaults load. Otherwise the
        // second-to-last entry carries lives, score and candy in values[0] to values[2], and the
        // two trailing entries are removed so only stage rows remain.
        if (SaveManager.findSave(stageList) == -1) {
            SaveManager.loadStages(stageList, this.context);
        } else {
            lives = ((StageData) stageList.get(
                    stageList.size() - 2)).values[0];
            score = ((StageData) stageList.get(
                    stageList.size() - 2)).values[1];
            candyCount = ((StageData) stageList.get(
                    stageList.size() - 2)).values[2];
            stageList.remove(stageList.size() - 1);
            stageList.remove(stageList.size() - 1);
            rebuildBonusList();
        }
        // Adds the star counts of every row except index 0 and the last one.
        for (int i = 1; i < stageList.size() - 1; i++) {
            totalStars += ((StageData) stageList.get(i)).values[2];
        }
        // Stage buttons sit 5 tiles apart in rows of six, with 11 rows kept for the header and
        // footer. With 19 rows this gives (8 / 5) * 6 = 6 stages per page.
        stagesPerPage = ((rows - 11) / 5) * 6;
        // Ceiling of (stageList.size() - 3) / stagesPerPage. With 6 per page, 75 rows give 72 / 6
        // = 12 pages, and 76 rows give 13.
        pageCount = ((stageList.size() - 2 - 1) /
                stagesPerPage);
        if ((stageList.size() - 2 - 1) % stagesPerPage != 0) {
            pageCount++;
        }
        if (!shouldResume) {
            setState((byte) 8);
            thread.start();
        }
    }

    /**
     * Returns the x of the first misc sprite of the given type, or 0 when no sprite matches. The
     * dialogue screen uses it to place a speech bubble above that sprite.
     */
    private int findSpawnX(int index) {
        int spawnX = 0;
        for (int i = 0; i < miscSprites.length; i++) {
            if (miscSprites[i].type == index) {
                spawnX = (int) miscSprites[i].x;
                break;
            }
        }
        return spawnX;
    }

    /**
     * Decodes a raw resource found by name and scales it by tileScale / 64. At tileScale 20, a
     * 128-pixel image becomes 40 pixels.
     */
    private Bitmap loadBitmap(String type, float tileScale) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier(type, "raw",
                        context.getPackageName()));
        bitmap = Bitmap.createScaledBitmap(bitmap,
                (int) (bitmap.getWidth() * tileScale / 64.0f),
                (int) (bitmap.getHeight() * tileScale / 64.0f), true);
        return bitmap;
    }

    /**
     * Paints a world's backdrop into levelBuffer once per stage or screen change. Later frames
     * only copy a window of the buffer.
     */
    private void renderBackdrop(int worldIndex, int variation) {
        Rect rectSrc = new Rect();
        Rect rectDst = new Rect();
        Canvas buffer = new Canvas(levelBuffer);
        SaveManager.loadBackdrop(
                backdropList, worldIndex,
                context);
        // A variation of -1 takes the fill color from the layout's first entry; any other value
        // indexes palette directly.
        if (variation == -1) {
            paint.setColor(palette[((IntSnapshot) backdropList.get(0)).values[0]]);
        } else {
            paint.setColor(palette[variation]);
        }
        buffer.drawRect(0, 0, buffer.getWidth(), screenHeight, paint);
        for (int i = 1; i < backdropList.size(); i++) {
            // values[4] dims the image: the alpha is 255 - values[4] * 40, so 1 gives 215 and 2
            // gives 175. Multiplying by 0x1000000 moves the value into the alpha byte and leaves
            // RGB black, and drawBitmap() uses only the paint's alpha.
            paint.setColor((255 - ((IntSnapshot) backdropList.get(i)).values[4] * 40) * 0x1000000);
            rectSrc.set(0, 0, backdropBitmaps[((IntSnapshot) backdropList.get(i)).values[0]].getWidth(),
                    backdropBitmaps[((IntSnapshot) backdropList.get(i)).values[0]].getHeight());
            // Image 33 is stretched across the full buffer width from the top, values[5] tiles
            // tall.
            if (((IntSnapshot) backdropList.get(i)).values[0] == 33) {
                rectDst.set(0, 0, buffer.getWidth(),
                        ((IntSnapshot) backdropList.get(i)).values[5] * tileSize);
                buffer.drawBitmap(backdropBitmaps[((IntSnapshot) backdropList.get(i)).values[0]], rectSrc, rectDst, paint);
            } else if (((IntSnapshot) backdropList.get(i)).values[0] == 34) {
                rectDst.set(0, screenHeight -
                                (((IntSnapshot) backdropList.get(i)).values[2] * tileSize),
                        buffer.getWidth(),
                        (screenHeight - (((IntSnapshot) backdropList.get(i)).values[2] * tileSize)) +
                                (((IntSnapshot) backdropList.get(i)).values[5] * tileSize));
                buffer.drawBitmap(backdropBitmaps[((IntSnapshot) backdropList.get(i)).values[0]], rectSrc, rectDst, paint);
            } else {
                // Any other image is drawn unscaled at tile column values[1], values[2] tiles
                // above the bottom edge.
                buffer.drawBitmap(backdropBitmaps[((IntSnapshot) backdropList.get(i)).values[0]],
                        ((IntSnapshot) backdropList.get(i)).values[1] * tileSize,
                        screenHeight - (((IntSnapshot) backdropList.get(i)).values[2] * tileSize),
                        paint);
            }
        }
        // Paint goes back to opaque black because the other draw methods share it. The list is
        // emptied so the next load starts from nothing.
        paint.setColor(0xff000000);
        backdropList.clear();
    }

    private void drawTitleScreen(final Canvas buffer) {
        // Title screen dedicated method.
        if (sceneTimer.index < 320) {
            scrollRect.set((int) (sceneTimer.index * scale), 0, (int) (sceneTimer.index * scale) + screenWidth, screenHeight);
        } else {
            scrollRect.set((int) ((639 - sceneTimer.index) * scale), 0, (int) ((639 - sceneTimer.index) * scale) +
                    screenWidth, screenHeight);
        }
        // The buffer is opaque, so the white underlay shows only because the next draw uses this
        // paint's 0xcc alpha, which lightens the backdrop.
        paint.setColor(0xccffffff);
        buffer.drawRect(0, 0, screenWidth, screenHeight, paint);
        buffer.drawBitmap(levelBuffer, scrollRect, fullRect, paint);
        paint.setColor(0xff000000);
        // Each time the timer stops it restarts with a random length from 80 to 119.
        // drawPlayerSprite() shows the second frame near its end.
        if (!monsterTimer.running) {
            monsterTimer.setSize(random.nextInt(40) + 80);
            monsterTimer.running = true;
        }
        paint.setColor(0xff000000);
        drawRoundedPanel(buffer, 9, 5, 14, 6, 0xff0f9ef2);
        buffer.drawBitmap(glassesBitmap, tileSize * 9, tileSize * 5, paint);
        drawButton(buffer, 18, rows - 5, "EXIT", 4, 2, 0xffff0000);
        buffer.drawBitmap(miscBitmaps[5], tileSize * 15, (rows - 5) * tileSize, null);
        drawButton(buffer, 12, rows - 6, "PLAY", 4, 3, 0xffffc500);
        buffer.drawBitmap(backdropBitmaps[3], tileSize * 2, (rows - 4) * tileSize, null);
        buffer.drawBitmap(backdropBitmaps[4], tileSize * 3, (rows - 4) * tileSize, null);
        buffer.drawBitmap(backdropBitmaps[4], tileSize * 4, (rows - 4) * tileSize, null);
        buffer.drawBitmap(backdropBitmaps[5], tileSize * 5, (rows - 4) * tileSize, null);
        buffer.drawBitmap(backdropBitmaps[0], tileSize * 2, (rows - 5) * tileSize, null);
        buffer.drawBitmap(backdropBitmaps[1], tileSize * 3, (rows - 5) * tileSize, null);
        buffer.drawBitmap(backdropBitmaps[1], tileSize * 4, (rows - 5) * tileSize, null);
        buffer.drawBitmap(backdropBitmaps[2], tileSize * 5, (rows - 5) * tileSize, null);
        buffer.drawBitmap(miscBitmaps[4], tileSize * 1, (rows - 9) * tileSize, null);
        buffer.drawBitmap(miscBitmaps[2], tileSize * 2, (rows - 11) * tileSize, null);
        buffer.drawBitmap(miscBitmaps[6], tileSize * 9, (rows - 5) * tileSize, null);
        buffer.drawBitmap(miscBitmaps[4], tileSize * 3, (rows - 7) * tileSize, null);
        buffer.drawBitmap(miscBitmaps[2], tileSize * 4, (rows - 10) * tileSize, null);
        // Three rows of ground tiles fill 32 tile columns along the bottom of the screen.
        for (int i = 0; i < 32; i++) {
            buffer.drawBitmap(backdropBitmaps[1], tileSize * i, (rows - 3) * tileSize, null);
            buffer.drawBitmap(backdropBitmaps[4], tileSize * i, (rows - 2) * tileSize, null);
            buffer.drawBitmap(backdropBitmaps[4], tileSize * i, (rows - 1) * tileSize, null);
        }
        buffer.drawBitmap(miscBitmaps[16], tileSize * 26, (rows - 6) * tileSize, null);
        drawPlayerSprite(buffer);
        // The sound button is built from charmap glyphs: " sw" while sound is on and " s" while it
        // is off.
        if (soundOn) {
            drawBitmapText(buffer, " sw", 27, rows - 5, 0, 0, 0);
        } else {
            drawBitmapText(buffer, " s", 27, rows - 5, 0, 0, 0);
        }
        // During the opening fade a white veil starts opaque and loses 8 alpha per fade step.
        if (fadeTimer.running) {
            paint.setColor((255 - fadeTimer.index * 8) * 0x1000000 + 0xffffff);
            buffer.drawRect(0, 0, screenWidth, screenHeight, paint);
        }
        drawBitmapText(buffer, "A C M E   2 0 1 5", 16, rows - 2, 0, 1, 2);
    }

    /**
     * The alpha rises as flashFrames counts down: 10 gives alpha 5 and 0 gives 255. After the draw
     * at 0 the counter drops to -1, which clears flashColorIndex so callers stop drawing the
     * overlay.
     */
    private void drawFadeOverlay(final Canvas buffer, final int baseColor) {
        paint.setColor((255 - flashFrames * 25) * 0x1000000 + baseColor);
        buffer.drawRect(0, 0, screenWidth, screenHeight, paint);
        flashFrames--;
        if (flashFrames < 0) {
            flashColorIndex = -1;
        }
    }

    private void drawRoundedPanel(final Canvas buffer, final int i, final int j, final int width,
                                     final int height, final int color) {
        // Draw a rounded panel.
        paint.setColor(0x77000000);
        // Four stacked layers: a translucent shadow extending tileSize / 2.5 past the panel, a
        // border in the panel color, a black outline tileSize / 10 out, and finally the fill.
        buffer.drawRoundRect(new RectF(tileSize * i - (int) (tileSize / 2.5),
                tileSize * j - (int) (tileSize / 2.5), (tileSize * (i + width)) +
                (int) (tileSize / 2.5), (tileSize * (j + height)) +
                (int) (tileSize / 2.5)), 6.0f, 6.0f, paint);
        // XOR with 0x55000000 flips alpha bits only, so an opaque color becomes alpha 0xaa with
        // the same RGB.
        paint.setColor(color ^ 0x55000000);
        buffer.drawRoundRect(new RectF(tileSize * i - (tileSize / 5), tileSize * j - (tileSize / 5),
                (tileSize * (i + width)) + (tileSize / 5), (tileSize * (j + height)) + (tileSize / 5)),
                6.0f, 6.0f, paint);
        paint.setColor(0xff000000);
        buffer.drawRoundRect(new RectF(tileSize * i - (tileSize / 10), tileSize * j - (tileSize / 10),
                (tileSize * (i + width)) + (tileSize / 10), (tileSize * (j + height)) + (tileSize / 10)),
                6.0f, 6.0f, paint);
        paint.setColor(color);
        buffer.drawRoundRect(new RectF(tileSize * i, tileSize * j, (tileSize * (i + width)), (tileSize * (j + height))),
                6.0f, 6.0f, paint);
        // Stamps a faint candy pattern every two tiles, offset half a tile. A 14 by 6 panel gets 7
        // * 3 = 21 stamps.
        paint.setColor(0x11000000);
        for (int j2 = 0; j2 < width / 2; ++j2) {
            for (int k = 0; k < height / 2; ++k) {
                buffer.drawBitmap(candyBitmaps[0], (j2 * 2 + i) * tileSize + tileSize / 2, (k * 2 +
                        j) * tileSize + tileSize / 2, paint);
            }
        }
        paint.setColor(0xff000000);
    }

    /**
     * messagesBitmap holds three banners, each 10 tiles wide and 3 tall. categoryIndex 0, 1 or 2
     * picks one, and it is drawn into columns 11 to 21 from row top - 1 to top + 2.
     */
    private void drawMessageBanner(final Canvas buffer, final int categoryIndex, final int top,
                                        final Paint paint) {
        Rect rectSrc = new Rect();
        Rect rectDst = new Rect();
        rectSrc.set(0, tileSize * categoryIndex * 3, tileSize * 10, (categoryIndex + 1) *
                tileSize * 3);
        rectDst.set(tileSize * 11, (top - 1) * tileSize, tileSize * 21, (top + 2) * tileSize);
        buffer.drawBitmap(messagesBitmap, rectSrc, rectDst, paint);
    }

    private void drawButton(final Canvas buffer, final int i, final int j, final String label,
                               int width, final int height, final int color) {
        // Draw a rounded button.
        paint.setColor(0xff000000);
        // A black outline, then a shadow shifted down and right, then the colored face.
        buffer.drawRoundRect(new RectF(tileSize * i - tileSize / 10, tileSize * j - tileSize / 10,
                tileSize * (i + width) + tileSize / 10, tileSize * (j + height) + tileSize / 10),
                6.0f, 6.0f, paint);
        paint.setColor(0x77000000);
        buffer.drawRoundRect(new RectF(tileSize * i + tileSize / 10, tileSize * j + tileSize / 10,
                        tileSize * (i + width) + (tileSize / 5), tileSize * (j + height) + (tileSize / 5)),
                6.0f, 6.0f, paint);
        paint.setColor(color);
        buffer.drawRoundRect(new RectF(tileSize * i, tileSize * j,
                (tileSize * (i + width)), (tileSize * (j + height))), 6.0f,
                6.0f, paint);
        // With an even height the label is centered on the middle row. With an odd height it is
        // top-aligned on row j + height / 2, which puts a one-row button's label inside the
        // button.
        if (height % 2 == 0) {
            drawBitmapText(buffer, label, i + width / 2, j + height / 2, 0, 0,
                    flashTimer.index);
        } else {
            drawBitmapText(buffer, label, i + width / 2, j + (height / 2), 0, 1,
                    flashTimer.index);
        }
    }

    private void drawBitmapText(final Canvas buffer, final String text, final int left, final int top,
                                final int leftAdjust, final int topAdjust, final int mode) {
        // Draw a custom font.
        Rect rectSrc = new Rect();
        Rect rectDst = new Rect();
        int c = 0;
        int longestLine = 0;
        // A semicolon starts a new line, so "STAGE 1;WAITS FOR YOU!" draws two lines.
        String[] lines = text.split(";");
        for (int l = 1; l < lines.length; l++) {
            if (lines[l].length() > lines[longestLine].length()) {
                longestLine = l;
            }
        }
        int modTop = 0;
        // topAdjust 1 puts the top of the text at tile row top. -1 puts its bottom there, by
        // rising the full block height. Any other value centers the block on that row.
        if (topAdjust == 1) {
            modTop += tileSize * top;
        } else if (topAdjust == -1) {
            modTop += tileSize * top - (lines.length * tileSizes[mode]);
        } else {
            modTop += (tileSize * top) - (lines.length * tileSizes[mode]) * 10 / 20;
        }
        // Column of the next glyph within the current line.
        int column = 0;
        int referenceY = 0;
        int x = 0;
        for (int i = 0; i < lines.length; i++) {
            // leftAdjust 1 left-aligns each line at tile column left and -1 right-aligns it there.
            // Any other value centers the line.
            if (leftAdjust == 1) {
                x += tileSize * left;
            } else if (leftAdjust == -1) {
                x += tileSize * left - (lines[i].length() * (int) (tileSizes[mode] * 0.6));
            } else {
                // Centering subtracts half the line's advance: length * 5 * size * 0.06 equals
                // length * 0.6 * size / 2. "PLAY" at size 20 moves left by 24 pixels, half of its
                // 4 * 12 pixel advance.
                x += (tileSize * left) - (int) (lines[i].length() * 10 / 2 * tileSizes[mode] * 0.06);
            }
            for (int j = 0; j < lines[i].length(); j++) {
                c = lines[i].charAt(j);
                // Picks the charmap cell from the character code. Codes '0' to ':' are row 0, 'A'
                // to 'K' row 1 and 'L' to 'V' row 2, each by offset; punctuation and 'm', 's' and
                // 'w' have fixed cells.
                if (c >= 48 && c <= 58) {
                    c -= 48;
                    referenceY = 0;
                } else if (c >= 65 && c <= 75) {
                    c -= 65;
                    referenceY = 1;
                } else if (c >= 76 && c <= 86) {
                    c -= 76;
                    referenceY = 2;
                } else if (c == 33) {
                    c = 5;
                    referenceY = 3;
                } else if (c == 35) {
                    c = 10;
                    referenceY = 4;
                } else if (c == 37) {
                    c = 9;
                    referenceY = 4;
                } else if (c == 39) {
                    // The apostrophe steps back one column, so it overlaps the previous glyph
                    // instead of taking its own space.
                    c = 7;
                    referenceY = 4;
                    column--;
                } else if (c == 40) {
                    c = 10;
                    referenceY = 3;
                } else if (c == 41) {
                    c = 0;
                    referenceY = 4;
                } else if (c == 42) {
                    c = 8;
                    referenceY = 4;
                } else if (c == 43) {
                    c = 7;
                    referenceY = 4;
                } else if (c == 44) {
                    c = 7;
                    referenceY = 3;
                } else if (c == 45) {
                    c = 8;
                    referenceY = 3;
                } else if (c == 46) {
                    c = 4;
                    referenceY = 3;
                } else if (c == 47) {
                    c = 9;
                    referenceY = 3;
                } else if (c == 60) {
                    c = 1;
                    referenceY = 4;
                } else if (c == 62) {
                    c = 2;
                    referenceY = 4;
                } else if (c == 63) {
                    c = 6;
                    referenceY = 3;
                } else if (c == 64) {
                    c = 6;
                    referenceY = 4;
                } else if (c == 109) {
                    c = 5;
                    referenceY = 4;
                } else if (c == 115) {
                    c = 3;
                    referenceY = 4;
                } else if (c == 119) {
                    c = 4;
                    referenceY = 4;
                } else if (c >= 87) {
                    c -= 87;
                    referenceY = 3;
                } else {
                    // A space and anything else unmapped draws nothing, but the column still
                    // advances, so it leaves a gap.
                    c = -1;
                }
                if (c != -1) {
                    rectSrc.set(tileSize * c, tileSize * referenceY, (c + 1) * tileSize, (referenceY + 1) * tileSize);
                    // Glyphs advance by 60 percent of their size and overlap. At size 20 each
                    // glyph starts 12 pixels after the last one.
                    rectDst.set((int) (tileSizes[mode] * 0.6) * column + x, modTop,
                            (int) (tileSizes[mode] * 0.6) * column + x + tileSizes[mode],
                            tileSizes[mode] + modTop);
                    buffer.drawBitmap(charMapBitmap, rectSrc, rectDst, null);
                }
                column++;
            }
            // Lines always sit one full tile apart, whatever the glyph size.
            modTop += tileSize;
            column = 0;
            x = 0;
        }
    }

    /**
     * Loads resourceName0 up to resourceName(length - 1) and scales each by tileScale / 64, as
     * loadBitmap() does.
     */
    private void loadBitmapArray(final Bitmap[] resultArray, final String resourceName, final float tileScale) {
        for (int i = 0; i < resultArray.length; i++) {
            final Bitmap currentBitmap = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier(resourceName + Integer.toString(i), "raw",
                            context.getPackageName()));
            resultArray[i] = Bitmap.createScaledBitmap(currentBitmap,
                    (int) (currentBitmap.getWidth() * tileScale / 64.0f),
                    (int) (currentBitmap.getHeight() * tileScale / 64.0f), true);
        }
    }

    /**
     * Hit test in tile units, inclusive on every edge. With tileSize 20, left 13 and width 6 cover
     * x from 260 to 380.
     */
    private boolean inRect(final int x, final int y, final int left, final int top, final int width,
                           final int height) {
        return x >= tileSize * left && x <= (left + width) * tileSize && y >= tileSize * top &&
                y <= (top + height) * tileSize;
    }

    /**
     * Plays nothing when either the title toggle or the constructor flag is off.
     */
    private void playSound(final int index) {
        if (soundOn && soundEnabled) {
            soundPools[index].play(soundIds[index], 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * These are reused every frame. A player state that no branch of drawPlayerSprite() matches
     * keeps the previous frame's source rectangle.
     */
    private Rect playerSrc = new Rect();
    private Rect playerDst = new Rect();

    /**
     * Intro screen before a stage. It shows the backdrop between black bars, the stage name with
     * its star row, then either the stage's hint lines or a totals panel, plus the START and BACK
     * buttons.
     */
    private void drawStageHud(Canvas buffer) {
        int bonusLeft = 0;
        buffer.drawBitmap(levelBuffer, scrollRect, fullRect, null);
        paint.setColor(0xff000000);
        buffer.drawRect(0, 0, screenWidth, tileSize * 2, paint);
        buffer.drawRect(0, screenHeight - tileSize * 2, screenWidth, screenHeight, paint);
        paint.setColor(0x55ffffff);
        buffer.drawRect(0, tileSize * 2, screenWidth, screenHeight - (tileSize * 2), paint);
        // Counts the earned bits in the stage's mask. A mask of 5 gives 2.
        if ((((StageData) stageList.get(stage)).values[3] & 1) != 0) {
            bonusLeft++;
        }
        if ((((StageData) stageList.get(stage)).values[3] & 2) != 0) {
            bonusLeft++;
        }
        if ((((StageData) stageList.get(stage)).values[3] & 4) != 0) {
            bonusLeft++;
        }
        // Earned stars come first as '*', the rest as '%'. values[2] = 3 with two earned gives " *
        // * % ".
        String starBuffer = " ";
        for (int i = 0; i < ((StageData) stageList.get(stage)).values[2]; i++) {
            if (bonusLeft > 0) {
                bonusLeft--;
                starBuffer += "* ";
            } else {
                starBuffer += "% ";
            }
        }
        // "WAIT" is shown during the opening fade of a stage that has no hint lines.
        if (fadeTimer.running && dialogueSet == -1) {
            drawBitmapText(buffer, "WAIT", 16, (rows / 2) + 4, 0, 1, 0);
        }
        if (dialogueSet != -1) {
            // A hint line ending in 't' gets an orange panel; other lines get a blue one.
            if (StoryScript.hintLines[dialogueSet][dialogueIndex].charAt(StoryScript.hintLines[dialogueSet][dialogueIndex].length() -
                    1) == 't') {
                drawRoundedPanel(buffer, 2, (rows / 2) - 3, 28, 6, 0xffff9300);
            } else {
                drawRoundedPanel(buffer, 2, (rows / 2) - 3, 28, 6, 0xff0f9ef2);
            }
            // Line text, page counter and arrows appear only after the fade that setState() or
            // paging started has finished.
            if (!fadeTimer.running) {
                if (!sfxPlayed) {
                    playSound(2);
                    sfxPlayed = true;
                }
                drawBitmapText(buffer, "(" + (dialogueIndex + 1) + "/" +
                                StoryScript.hintLines[dialogueSet].length + ")", 30, (rows / 2) + 2,
                        -1, 1, 0);
                // The second hint of stage 1 cycles through five fixed drawings by
                // flashTimer.index. Any other index draws nothing that frame.
                if (stage == 1) {
                    if (dialogueIndex == 1) {
                        if (flashTimer.index == 0) {
                            drawBitmapText(buffer, "@;TAP THE SCREEN TO JUMP", 16, rows / 2, 0, 0, 0);
                        } else if (flashTimer.index == 1) {
                            drawBitmapText(buffer, "@;TAP THE SCREEN TO JUMP", 16, rows / 2, 0, 0, 0);
                        } else if (flashTimer.index == 2) {
                            drawBitmapText(buffer, "(@);TAP THE SCREEN TO JUMP", 16, rows / 2, 0, 0, 0);
                        } else if (flashTimer.index == 3) {
                            drawBitmapText(buffer, "( @ );TAP THE SCREEN TO JUMP", 16, rows / 2, 0, 0, 0);
                        } else if (flashTimer.index == 4) {
                            drawBitmapText(buffer, "( @ );TAP THE SCREEN TO JUMP", 16, rows / 2, 0, 0, 0);
                        }
                    } else {
                        drawBitmapText(buffer, StoryScript.hintLines[dialogueSet][dialogueIndex], 16,
                                rows / 2, 0, 0, 0);
                    }
                } else {
                    drawBitmapText(buffer, StoryScript.hintLines[dialogueSet][dialogueIndex], 16,
                            rows / 2, 0, 0, 0);
                }
                // Stages 7 and 8 also show an item icon above their hints.
                if (stage == 7) {
                    buffer.drawBitmap(wheelsBitmap, tileSize * 15, (rows / 2 - 2) * tileSize, null);
                } else if (stage == 8) {
                    buffer.drawBitmap(miscBitmaps[11], tileSize * 15, (rows / 2 - 2) * tileSize, null);
                }
                // The arrow shifts by one glyph whenever arrowTimer.index changes, which makes it
                // bob. An arrow shows only when there is a previous or next line.
                if (dialogueIndex > 0) {
                    if (arrowTimer.index == 1) {
                        drawBitmapText(buffer, "<", 0, rows / 2, 1, 0, 0);
                    } else {
                        drawBitmapText(buffer, " <", 0, rows / 2, 1, 0, 0);
                    }
                }
                if (dialogueIndex + 1 < StoryScript.hintLines[dialogueSet].length) {
                    if (arrowTimer.index == 1) {
                        drawBitmapText(buffer, " >", 30, rows / 2, 1, 0, 0);
                    } else {
                        drawBitmapText(buffer, ">", 30, rows / 2, 1, 0, 0);
                    }
                }
            }
            // START and BACK appear only for a cleared stage or on the last hint line.
            // onTouchEvent() applies the same rule before acting on them.
            if (stageStatus == 2 || dialogueIndex + 1 == StoryScript.hintLines[dialogueSet].length) {
                drawButton(buffer, 13, (rows / 2) + 4, "START", 6, 1, 0xffffc500);
                drawButton(buffer, 2, (rows / 2) + 4, "BACK", 4, 1, 0xff0f9ef2);
            }
        } else {
            // Stages without hints show lives, score and candies, with the buttons after the fade.
            drawRoundedPanel(buffer, 10, 7, 12, 2, 0xffff9300);
            buffer.drawBitmap(lifeBitmap, tileSize * 11, tileSize * 7, null);
            buffer.drawBitmap(starBitmap, tileSize * 15, tileSize * 7, null);
            buffer.drawBitmap(candyBitmaps[1], tileSize * 19, tileSize * 7, null);
            drawBitmapText(buffer, "X" + lives, 12, 8, 1, 1, 0);
            drawBitmapText(buffer, "X" + score, 16, 8, 1, 1, 0);
            drawBitmapText(buffer, "X" + candyCount, 20, 8, 1, 1, 0);
            if (!fadeTimer.running) {
                drawButton(buffer, 13, (rows / 2) + 4, "START", 6, 1, 0xffffc500);
                drawButton(buffer, 2, (rows / 2) + 4, "BACK", 4, 1, 0xff0f9ef2);
            }
        }
        // The name plate is gold once the stage has been cleared and gray before that.
        if (stageStatus != 2) {
            drawRoundedPanel(buffer, 13, 3, 6, 2, 0xffcccccc);
        } else {
            drawRoundedPanel(buffer, 13, 3, 6, 2, 0xffffc500);
        }
        if (stage == 71) {
            drawBitmapText(buffer, "STAGE ?", 16, 3, 0, 1, 0);
        } else if (stage == 72) {
            drawBitmapText(buffer, "STAGE ??", 16, 3, 0, 1, 0);
        } else {
            drawBitmapText(buffer, "STAGE " + Integer.toString(stage), 16, 3, 0, 1, 0);
        }
        drawBitmapText(buffer, starBuffer, 16, 4, 0, 1, 0);
    }

    /**
     * Covers the whole canvas with a tint that follows blinkTimer.index. Modes 0 and 1 use (255 -
     * index) * 10 and modes 2 and 3 use index * 10, in black or white. Only the low eight bits of
     * the product stay in the alpha byte, so index 0 gives 2550, which keeps 246.
     */
    private void drawScreenTint(final Canvas buffer, final int mode) {
        // Flash the screen.
        final Paint paint = new Paint();
        if (mode == 0) {
            paint.setColor((255 - blinkTimer.index) * 10 * 0x1000000);
        } else if (mode == 1) {
            paint.setColor((255 - blinkTimer.index) * 10 * 0x1000000 | 0xffffff);
        } else if (mode == 2) {
            paint.setColor(blinkTimer.index * 10 * 0x1000000);
        } else if (mode == 3) {
            paint.setColor(blinkTimer.index * 10 * 0x1000000 | 0xffffff);
        }
        buffer.drawRect(0, 0, buffer.getWidth(), buffer.getHeight(), paint);
    }

    /**
     * Walks the stages in order. The first stage whose requirement values[1] exceeds score is
     * locked, and so is every stage after it, with values[4] and values[5] zeroed. Before that,
     * stage ends on the last stage still open. With score 10 and requirements 0, 0, 5 and 12, the
     * fourth stage and all later ones lock.
     */
    private void updateStageUnlocks() {
        boolean locked = false;
        for (int i = 1; i < stageList.size(); i++) {
            if (locked) {
                ((StageData) stageList.get(i)).values[5] = 0;
                ((StageData) stageList.get(i)).values[4] = 0;
                continue;
            }
            if (score < ((StageData) stageList.get(i)).values[1]) {
                ((StageData) stageList.get(i)).values[5] = 0;
                ((StageData) stageList.get(i)).values[4] = 0;
                locked = true;
            }
            if (((StageData) stageList.get(i)).values[5] != 0) {
                stage = i;
            }
        }
    }

    /**
     * Draws one page of stage buttons over the world-7 backdrop, then the totals, the BACK and
     * RESET buttons, the page arrows and the page dots.
     */
    private void drawLevelSelect(final Canvas buffer) {
        // Draw the level select page.
        int bonusLeft = 0;
        // mapPage 2 with 6 per page starts at stage 13.
        int stageNumber = 1 + (mapPage * stagesPerPage);
        // Centers the grid vertically, with each grid row taking 5 tiles. With 19 rows and 6
        // stages per page the grid starts at row 9 - 2 = 7.
        int topLevelStages = rows / 2 - (((stagesPerPage / 6) * 2));
        buffer.drawBitmap(levelBuffer, scrollRect, fullRect, null);
        paint.setColor(0xff000000);
        buffer.drawRect(0, 0, screenWidth, tileSize * 2, paint);
        buffer.drawRect(0, screenHeight - tileSize * 2, screenWidth, screenHeight, paint);
        int i = 0;
        int j = 0;
        for (int m = 0; m < stagesPerPage; m++) {
            // The last two entries of stageList never get a cell, and cells past the end are
            // skipped.
            if (stageNumber < stageList.size() - 2) {
                bonusLeft = 0;
                // Counts earned stars for this cell the same way drawStageHud() does.
                if ((((StageData) stageList.get(stageNumber)).values[3] & 1) != 0) {
                    bonusLeft = 1;
                }
                if ((((StageData) stageList.get(stageNumber)).values[3] & 2) != 0) {
                    bonusLeft++;
                }
                if ((((StageData) stageList.get(stageNumber)).values[3] & 4) != 0) {
                    bonusLeft++;
                }
                paint.setColor(0xff000000);
                // A locked stage gets a gray button, a cleared one gold with a badge, and an open
                // one blue.
                if (((StageData) stageList.get(stageNumber)).values[5] == 0) {
                    drawButton(buffer, i * 5 + 2, topLevelStages + j * 5, "",
                            3, 3, 0xff999999);
                } else if (((StageData) stageList.get(stageNumber)).values[5] == 2) {
                    drawButton(buffer, i * 5 + 2, topLevelStages + j * 5, "",
                            3, 3, 0xffffc500);
                    buffer.drawBitmap(miscBitmaps[10], (i * 5 + 2) * tileSize, (j * 5 + topLevelStages) * tileSize, null);
                } else {
                    drawButton(buffer, i * 5 + 2, topLevelStages + j * 5, "",
                            3, 3, 0xff0f9ef2);
                }
                // Open and cleared stages show their number, with stars above it.
                if (((StageData) stageList.get(stageNumber)).values[5] > 0) {
                    drawBitmapText(buffer, " " + Integer.toString(stageNumber), i * 5 + 3, j * 5 +
                            topLevelStages + 2, 0, 1, 0);
                    String starBuffer2 = "";
                    for (int k = 0; k < ((StageData) stageList.get(stageNumber)).values[2]; k++) {
                        if (bonusLeft > 0) {
                            bonusLeft--;
                            starBuffer2 += " *";
                        } else {
                            starBuffer2 += " %";
                        }
                    }
                    if (((StageData) stageList.get(stageNumber)).values[2] > 0) {
                        drawBitmapText(buffer, starBuffer2, i * 5 + 3, topLevelStages + j * 5,
                                0, 1, 0);
                    }
                } else {
                    // Locked stages show a '#' glyph, plus their star requirement when it is above
                    // 0.
                    drawBitmapText(buffer, " #", i * 5 + 3, j * 5 + topLevelStages + 1, 0, 1, 0);
                    if (((StageData) stageList.get(stageNumber)).values[1] > 0) {
                        drawBitmapText(buffer, " " + ((StageData) stageList.get(stageNumber)).values[1] + "*",
                                i * 5 + 3, j * 5 + topLevelStages + 2, 0, 1, 0);
                    }
                }
                ++stageNumber;
                ++i;
                // Six buttons per grid row.
                if (i >= 6) {
                    ++j;
                    i = 0;
                }
            }
        }
        // While the page fades in, a black veil starting at alpha 255 thins by 25 per step, and
        // the controls stay hidden.
        if (fadeTimer.running) {
            paint.setColor((255 - fadeTimer.index * 25) * 0x1000000);
            buffer.drawRect(0, 0, screenWidth, screenHeight, paint);
        } else {
            drawRoundedPanel(buffer, 10, 2, 12, 2, 0xffff9300);
            buffer.drawBitmap(lifeBitmap, tileSize * 11, tileSize * 2, null);
            buffer.drawBitmap(starBitmap, tileSize * 15, tileSize * 2, null);
            buffer.drawBitmap(candyBitmaps[1], tileSize * 19, tileSize * 2, null);
            drawBitmapText(buffer, "X" + lives, 12, 3, 0, 1, 0);
            drawBitmapText(buffer, Integer.toString(score) + "/" + Integer.toString(totalStars), 16, 3, 0, 1, 0);
            drawBitmapText(buffer, "X" + candyCount, 20, 3, 0, 1, 0);
            drawButton(buffer, 2, rows - 4, "BACK", 4, 1, 0xff0f9ef2);
            drawButton(buffer, 26, rows - 4, "RESET", 4, 1, 0xffff0000);
            if (mapPage > 0) {
                if (arrowTimer.index == 1) {
                    drawBitmapText(buffer, "<", 0, rows / 2, 1, 0, 0);
                } else {
                    drawBitmapText(buffer, " <", 0, rows / 2, 1, 0, 0);
                }
            }
            if (mapPage < pageCount - 1) {
                if (arrowTimer.index == 1) {
                    drawBitmapText(buffer, " >", 30, rows / 2, 1, 0, 0);
                } else {
                    drawBitmapText(buffer, ">", 30, rows / 2, 1, 0, 0);
                }
            }
            // One 'm' dot per page centered on column 16, with '@' drawn over the current page's
            // dot. With 12 pages the dots span columns 10 to 21.
            for (int n = 0; n < pageCount; n++) {
                if (mapPage == n) {

                    drawBitmapText(buffer, "m", 16 - (pageCount / 2) + n, rows - 4, 0, 0, 0);
                    drawBitmapText(buffer, "@", 16 - (pageCount / 2) + n, rows - 4, 0, 1, 0);
                } else {
                    drawBitmapText(buffer, "m", 16 - (pageCount / 2) + n, rows - 4, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Returns all progress to a new game: fresh stage table, three lives, no stars or candy, first
     * page. The defaults are saved at once.
     */
    private void resetProgress() {
        bonusList.clear();
        score = 0;
        lives = 3;
        candyCount = 0;
        mapPage = 0;
        stage = 1;
        SaveManager.loadStages(stageList, context);
        SaveManager.saveStages(stageList, lives, score, candyCount);
    }

    /**
     * Places the player at its logical position times scale, in a 3 by 3 tile box. That is 30
     * logical units, the same height updateGame() subtracts when it lands the player on a surface.
     */
    private void drawPlayerSprite(Canvas buffer) {
        // Draw the player sprite.
        playerDst.set((int) (player.x * scale), (int) ((player.y + scrollY + 1.0f) * scale),
                (int) (player.x * scale + tileSize * 3), (int) ((player.y + scrollY + 1.0f) * scale +
                        tileSize * 3));
        // The result and title screens use the top frame row. The second frame shows while the
        // idle timer is in its last two steps, and the timer restarts with a random length from 50
        // to 89.
        if (gameState == 4 || gameState == 10 || gameState == 7) {
            if (monsterTimer.index >= monsterTimer.size - 2) {
                playerSrc.set(tileSize * 3, 0, tileSize * 6, tileSize * 3);
            } else {
                playerSrc.set(0, 0, tileSize * 3, tileSize * 3);
            }
            if (!monsterTimer.running) {
                monsterTimer.setSize(random.nextInt(40) + 50);
                monsterTimer.running = true;
            }
        } else {
            // Source rows in the sprite sheet go by state: row 5 while dizzy, row 3 running and
            // row 4 rising or falling in speed mode 1, row 1 running and row 2 rising or falling
            // otherwise. While swayTimer is idle, the air rows show the fixed frame in column 2.
            if (player.dizzy) {
                playerSrc.set(flashTimer.index * tileSize * 3, tileSize * 15,
                        (flashTimer.index + 1) * tileSize * 3, tileSize * 18);
            } else if (stageMap.getSpeedMode() == 1 && player.state == 0) {
                playerSrc.set(arrowTimer.index * tileSize * 3, tileSize * 9, (arrowTimer.index + 1) *
                        tileSize * 3, tileSize * 12);
            } else if (player.state == 0) {
                playerSrc.set(jumpTimer.index * tileSize * 3, tileSize * 3, (jumpTimer.index + 1) *
                        tileSize * 3, tileSize * 6);
            } else if (stageMap.getSpeedMode() == 1 && (
                    player.state == 1 || player.state == 4)) {
                if (swayTimer.running) {
                    playerSrc.set(swayTimer.index * tileSize * 3, tileSize * 12,
                            (swayTimer.index + 1) * tileSize * 3, tileSize * 15);
                } else {
                    playerSrc.set(tileSize * 6, tileSize * 12, tileSize * 9, tileSize * 15);
                }
            } else if (player.state == 1 || player.state == 4) {
                if (swayTimer.running) {
                    playerSrc.set(swayTimer.index * tileSize * 3, tileSize * 6,
                            (swayTimer.index + 1) * tileSize * 3, tileSize * 9);
                } else {
                    playerSrc.set(tileSize * 6, tileSize * 6, tileSize * 9, tileSize * 9);
                }
            }
        }
        buffer.drawBitmap(playerBitmap, playerSrc, playerDst, null);
    }

    /**
     * Re-encodes every earned bit as stage * 10 + bit. Stage 12 with mask 5 adds 121 and 124.
     */
    private void rebuildBonusList() {
        bonusList.clear();
        for (int i = 1; i < stageList.size(); i++) {
            if (((StageData) stageList.get(i)).values[3] != 0) {
                if ((((StageData) stageList.get(i)).values[3] & 1) != 0) {
                    bonusList.add((i * 10) + 1);
                }
                if ((((StageData) stageList.get(i)).values[3] & 2) != 0) {
                    bonusList.add((i * 10) + 2);
                }
                if ((((StageData) stageList.get(i)).values[3] & 4) != 0) {
                    bonusList.add((i * 10) + 4);
                }
            }
        }
    }

    /**
     * Removes three random earned stars from their stages and takes 3 from score. It needs at
     * least three entries in bonusList, and the callers reach it only when score is above 3.
     */
    private void deductStars() {
        int starToRemove = 0;
        int stageToUpdate = 0;
        for (int i = 0; i < 3; i++) {
            int randomIndex = random.nextInt(bonusList.size());
            int randomEntry = (Integer) bonusList.get(randomIndex);
            bonusList.remove(randomIndex);
            // Decodes an entry: 124 gives bit 4 of stage 12. Subtracting the bit clears it,
            // because it was set.
            starToRemove = randomEntry % 10;
            stageToUpdate = (randomEntry - starToRemove) / 10;
            ((StageData) stageList.get(stageToUpdate)).values[3] -= starToRemove;
            ((StageData) stageList.get(stageToUpdate)).values[4] = 0;
        }
        score -= 3;
    }

    /**
     * One Sprite per pool slot, each given the screen height in logical units. Every slot must be
     * filled before GameWorld, clearSprites() or onDraw() touches the arrays.
     */
    private void createSpritePools() {
        // Initialize sprite pools.
        for (int i = 0; i < blockSprites.length; i++) {
            blockSprites[i] = new Sprite((int) ((float) screenHeight / scale));
        }
        for (int i = 0; i < groundSprites.length; i++) {
            groundSprites[i] = new Sprite((int) ((float) screenHeight / scale));
        }
        for (int i = 0; i < platformSprites.length; i++) {
            platformSprites[i] = new Sprite((int) ((float) screenHeight / scale));
        }
        for (int i = 0; i < itemSprites.length; i++) {
            itemSprites[i] = new Sprite((int) ((float) screenHeight / scale));
        }
        for (int i = 0; i < enemySprites.length; i++) {
            enemySprites[i] = new Sprite((int) ((float) screenHeight / scale));
        }
        for (int i = 0; i < miscSprites.length; i++) {
            miscSprites[i] = new Sprite((int) ((float) screenHeight / scale));
        }
    }

    /**
     * Deactivates every pooled sprite and parks it at x = screenWidth, so nothing from the last
     * scene is drawn.
     */
    private void clearSprites() {
        for (int i = 0; i < blockSprites.length; i++) {
            blockSprites[i].deactivate();
            blockSprites[i].x = screenWidth;
        }
        for (int i = 0; i < groundSprites.length; i++) {
            groundSprites[i].deactivate();
            groundSprites[i].x = screenWidth;
        }
        for (int i = 0; i < platformSprites.length; i++) {
            platformSprites[i].deactivate();
            platformSprites[i].x = screenWidth;
        }
        for (int i = 0; i < itemSprites.length; i++) {
            itemSprites[i].deactivate();
            itemSprites[i].x = screenWidth;
        }
        for (int i = 0; i < enemySprites.length; i++) {
            enemySprites[i].deactivate();
            enemySprites[i].x = screenWidth;
        }
        for (int i = 0; i < miscSprites.length; i++) {
            miscSprites[i].deactivate();
            miscSprites[i].x = screenWidth;
        }
    }

    /**
     * Clears the per-run state before a stage starts or is restored. It empties the pools, resets
     * the GameWorld, zeroes scroll and bonus, and resets every timer.
     */
    private void resetGame() {
        clearSprites();
        stageMap.reset();
        scrollY = 0;
        bonus = 0;
        started = false;
        fadeTimer.running = false;
        blinkTimer.running = false;
        jumpTimer.reset();
        flashTimer.reset();
        monsterTimer.reset();
        swayTimer.reset();
        arrowTimer.reset();
        fadeTimer.reset();
        blinkTimer.reset();
        sceneTimer.reset();
        bobTimer.reset();
    }

    /**
     * One simulation step, called by the loop while playing and once by setState(1); the
     * synchronized keyword keeps those two calls from overlapping. It applies GameWorld's
     * collision and event results, handles a finish, resolves landings, advances the jump and
     * fall, follows the player upward, handles a lost life and pans the backdrop.
     */
    private synchronized void updateGame() {
        // Move the level forward a frame in gameState 1.
        int obstacle = 0;
        int collision = stageMap.update();
        if (!player.dizzy) {
            // Collision codes 0 and 1 both make the player dizzy, slow the map, flash orange and
            // update the banner. Code 1 also bounces the player up, and the two play different
            // sounds. Dizzy players ignore further collisions.
            if (collision == 0 || collision == 1) {
                if (collision == 1) {
                    player.startJump();
                    playSound(4);
                    flashColorIndex = 1;
                    flashFrames = 10;
                }
                if (collision == 0) {
                    playSound(1);
                    flashColorIndex = 1;
                    flashFrames = 10;
                }
                stageMap.setSlowSpeed();
                player.dizzy = true;
                host.showBanner();
            } else if (collision == 4) {
                // Code 4 means an item was picked up, and getPendingEvent() tells which kind.
                switch (stageMap.getPendingEvent()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        playSound(2);
                        // Events 0 to 4 count as candy, but only on stages not yet cleared.
                        if (stageStatus != 2) {
                            candyCount++;
                        }
                        // 100 candies become one life, with lives capped at 100. At 99 candies,
                        // one more resets the count to 0 and adds a life.
                        if (candyCount >= 100) {
                            candyCount = 0;
                            playSound(9);
                            lives++;
                            if (lives > 100) {
                                lives = 100;
                            }
                        }
                        break;
                    case 8:
                        // A life item adds a life and sets values[4] on the stage.
                        playSound(9);
                        lives++;
                        ((StageData) stageList.get(stage)).values[4] = 1;
                        if (lives > 100) {
                            lives = 100;
                        }
                        break;
                    case 7:
                        // A star pickup flashes yellow for 10 frames.
                        flashColorIndex = 0;
                        flashFrames = 10;
                        playSound(8);
                        break;
                    case 6:
                        playSound(7);
                        // The warp applies only on stage 40 or 55 with at least 100 stars. It
                        // restarts the run on stage 71 or 72 with candies at 0. For 71 the
                        // backdrop is world (71 - 1) / 4 = 17 with color 70 % 4 = 2.
                        if (stage == 40 && score >= 100) {
                            candyCount = 0;
                            stage = 71;
                            stageMap.start(stage, (StageData) stageList.get(stage));
                            worldIndex = (stage - 1) / 4;
                            renderBackdrop(worldIndex, (stage - 1) % 4);
                            setState((byte) 0);
                        } else if (stage == 55 && score >= 100) {
                            candyCount = 0;
                            stage = 72;
                            stageMap.start(stage, (StageData) stageList.get(stage));
                            worldIndex = (stage - 1) / 4;
                            renderBackdrop(worldIndex, (stage - 1) % 4);
                            setState((byte) 0);
                        }
                        break;
                    case 5:
                        playSound(11);
                        break;
                    default:
                        break;
                }
            }
            // Finishing is only handled once the player stands on ground. The stars earned here
            // (mask from getStarMask()) are added to the stage and to score.
            if (player.state == 0 && stageMap.isFinished()) {
                // The new mask is added into values[3], and each set bit adds one to score.
                bonus = stageMap.getStarMask();
                ((StageData) stageList.get(stage)).values[3] += bonus;
                if ((bonus & 1) != 0) {
                    score++;
                }
                if ((bonus & 2) != 0) {
                    score++;
                }
                if ((bonus & 4) != 0) {
                    score++;
                }
                // Turns the mask into a star count for the clear screen: 1, 2 and 4 give 1; 3, 5
                // and 6 give 2; 7 gives 3.
                if (bonus == 2 || bonus == 4) {
                    bonus = 1;
                } else if (bonus == 3 || bonus == 5 || bonus == 6) {
                    bonus = 2;
                } else if (bonus == 7) {
                    bonus = 3;
                }
                ((StageData) stageList.get(stage)).values[5] = 2;
                stageStatus = 2;
                dialogueSet = -1;
                // Stages listed in textStageIndexes get the story screen first. Their position in
                // the list becomes dialogueSet.
                for (int i = 0; i < StoryScript.textStageIndexes.length; i++) {
                    if (StoryScript.textStageIndexes[i] == stage) {
                        dialogueSet = i;
                        break;
                    }
                }
                if (dialogueSet != -1) {
                    setState((byte) 10);
                } else {
                    host.showBanner();
                    setState((byte) 4);
                }
            }
        }
        // No landing checks while rising (state 1) or during state 2.
        if (player.state == 1 || player.state == 2) {
            obstacle = 0;
        } else {
            obstacle = stageMap.findObstacle();
            // findObstacle() returns -1 when nothing is below, so player.die() is called.
            // Otherwise a flag bit names the pool and the low bits the slot: 0x103 is platform 3,
            // 0x205 is block 5, 0x400 a spring, and a bare value a ground slot.
            if (obstacle == -1) {
                player.die();
            } else if ((obstacle & 0x100) == 0x100) {
                // XOR clears the flag bit to leave the slot index. The player's y is set 30 units
                // above the surface, the height of its sprite.
                player.y = platformSprites[obstacle ^ 0x100].y - 30.0f;
                player.state = 0;
            } else if ((obstacle & 0x200) == 0x200) {
                player.y = blockSprites[obstacle ^ 0x200].y - 30.0f;
                player.state = 0;
            } else if ((obstacle & 0x400) == 0x400) {
                player.startJump();
                playSound(5);
            } else {
                player.y = (int) groundSprites[obstacle].y - 30;
                player.state = 0;
            }
        }
        // Mark the run as started once the player stands on solid ground.
        if (!started && player.state == 0) {
            started = true;
        }
        // Advance the player's jump and fall.
        switch (player.state) {
            case 0:
                // Standing resets jumpCount to -1. Walking off a ledge therefore leaves -1, which
                // rules out mid-air jumps.
                player.jumpCount = -1;
                break;
            // Rising moves up 1.5 units per step while jumpTime counts down, then switches to
            // falling. jumpTime 48 lifts 72 units, and 24 lifts 36.
            case 1:
                if (player.jumpCount == -1) {
                    player.jumpCount = 0;
                }
                player.deltaY = 0.0f;
                player.y -= 1.5f;
                player.jumpTime -= 1.0f;
                if (player.jumpTime <= 0.0f) {
                    player.state = 4;
                }
                break;
            case 2:
                player.jumpTime -= 1.0f;
                if (player.jumpTime <= 0.0f) {
                    player.deltaY = 0.0f;
                    player.state = 4;
                }
                break;
            case 4:
                // Falling adds deltaY each step and grows it by 0.0375 until it reaches about 4
                // units per step.
                player.y = (int) (player.y + player.deltaY);
                if (player.deltaY < 4.0f) {
                    player.deltaY += 0.0375f;
                }
                // fallState goes from 0 to 1 when the player drops below screenLimit, and to 2 on
                // the next step. State 1 therefore lasts exactly one step, and the fall sound and
                // banner fire once.
                if (player.fallState == 1) {
                    player.fallState = 2;
                }
                if (player.y > player.screenLimit && player.fallState == 0) {
                    player.fallState = 1;
                }
                // The run ends once the player is five screen limits down.
                if (player.y > player.screenLimit * 5) {
                    player.state = 5;
                }
                break;
            default:
                break;
        }
        // A dizzy player drifts left 0.625 units per step and loses the run once fully past the
        // left edge.
        if (player.dizzy) {
            player.x -= 0.625f;
            if (player.x + 90.0f < 0.0f) {
                player.state = 5;
            }
        }
        // Keeps the player at screen y 60 while above it. At y 20 the scroll is 40.
        if (player.y < 60 && started) {
            scrollY = -((int) player.y - 60);
        } else {
            scrollY = 0;
        }
        if (player.fallState == 1) {
            playSound(6);
            host.showBanner();
        }
        // Lose a life once the player has left the screen.
        if (player.state == 5) {
            // values[4] is cleared only on stages not yet cleared.
            lives--;
            if (stageStatus < 2) {
                ((StageData) stageList.get(stage)).values[4] = 0;
            }
            if (lives <= 0) {
                // With more than 3 stars, a game over costs 3 random stars. Stages 71 and 72 map
                // back to 40 and 55 first, and the page follows the stage. With 3 or fewer stars,
                // all progress resets.
                if (score > 3) {
                    if (stage == 71) {
                        stage = 40;
                    }
                    if (stage == 72) {
                        stage = 55;
                    }
                    deductStars();
                    rebuildBonusList();
                    updateStageUnlocks();
                    mapPage = (stage - 1) / stagesPerPage;
                } else {
                    resetProgress();
                }
                setState((byte) 2);
            } else {
                // A life lost with lives left leads to the retry screen.
                deathCount++;
                setState((byte) 3);
            }
        }
        // Scroll the backdrop with the map's distance.
        int backdropX = (int) (stageMap.getDistance() / 25 * scale);
        if (backdropX > 320.0f * scale) {
            backdropX = (int) (320.0f * scale);
        }
        scrollRect.set(backdropX, 0, screenWidth + backdropX, screenHeight);
    }

    /**
     * Handles the back key, and does nothing while a fade runs. It toggles between play and pause
     * by direct assignment, exits from the title, returns to the level select from most screens,
     * and skips the story to the clear screen. The level select and the splash go to the title,
     * with an interstitial only from the level select.
     */
    public final void handleBack() {
        if (!fadeTimer.running) {
            if (gameState == 1) {
                gameState = 5;
            } else if (gameState == 5) {
                gameState = 1;
            } else if (gameState == 7) {
                System.exit(0);
            } else if (gameState == 4 || gameState == 3 || gameState == 2 ||
                    gameState == 9 || gameState == 0) {
                setState((byte) 6);
            } else if (gameState == 10) {
                setState((byte) 4);
            } else {
                if (gameState == 6) {
                    host.showInterstitial();
                }
                setState((byte) 7);
            }
        }
    }

    /**
     * Rebuilds a run from the values getDataForBundle() and the getters produced, then starts the
     * loop thread. It must be called only on a view built with shouldResume true, because starting
     * the thread a second time throws IllegalThreadStateException.
     */
    final void restoreState(
            byte gameState, final ArrayList dataList, final float playerDeltaY, final byte playerState,
            final float playerPosX, final float playerPosY, final boolean playerDizzy,
            final boolean mapFinished, final float mapSpeed) {
        stage = (Integer) (dataList.get(8));
        worldIndex = (Integer) (dataList.get(9));
        // The order matters. start() loads the stage, resetGame() then clears pools and timers and
        // resets the map, and advance() steps the fresh map to the saved tick before configure()
        // restores its finish flag, speed, star mask and pending event.
        stageMap.start(stage, (StageData) stageList.get(stage));
        renderBackdrop(worldIndex, (stage - 1) % 4);
        resetGame();
        stageMap.advance((Integer) (dataList.get(14)));
        stageMap.configure(
                mapFinished, mapSpeed, (Integer) dataList.get(12),
                (Integer) dataList.get(13)
        );
        player.deltaY = playerDeltaY;
        player.state = playerState;
        player.x = playerPosX;
        player.dizzy = playerDizzy;
        player.jumpsLeft = (Integer) dataList.get(0);
        player.jumpCount = (Integer) dataList.get(1);
        player.jumpTime = (Integer) dataList.get(2);
        // Index 3 of dataList is not read; the float playerPosY parameter supplies y.
        player.y = playerPosY;
        player.fallState = (Integer) dataList.get(4);
        bonus = (Integer) dataList.get(5);
        score = (Integer) dataList.get(6);
        lives = (Integer) dataList.get(7);
        scrollY = (Integer) dataList.get(10);
        candyCount = (Integer) dataList.get(11);
        // Taken from the table so candy counting and the START rule match the stage's saved
        // status.
        stageStatus = ((StageData) stageList.get(stage)).values[5];
        // Item types follow the 15 header entries written by getDataForBundle().
        for (int i = 0; i < itemSprites.length; i++) {
            if ((Integer) dataList.get(i + 15) == -1) {
                itemSprites[i].type = 0;
                itemSprites[i].deactivate();
            } else {
                itemSprites[i].type = (Integer) dataList.get(i + 15);
            }
        }
        // findSave() is called again to pick up the saved stage table for the menu states, and
        // its two trailing entries come off as in the constructor.
        if (gameState != 1 && gameState != 5) {
            setState(gameState);
            SaveManager.findSave(stageList);
            stageList.remove(stageList.size() - 1);
            stageList.remove(stageList.size() - 1);
        } else {
            // A run saved while playing or paused comes back paused.
            setState((byte) 5);
        }
        // These screens draw over the level scene, so a redraw is queued before the thread runs.
        if (gameState == 4 || gameState == 10 || gameState == 3) {
            postInvalidate();
        }
        thread.start();
    }

    /**
     * Pausing is a plain assignment, so no setState() entry actions run. The stage table is saved
     * at the same time.
     */
    public final void pauseGame() {
        if (gameState == 1 || gameState == 5) {
            gameState = 5;
            SaveManager.saveStages(stageList, lives, score, candyCount);
        }
    }

    /**
     * Layout: 0 jumpsLeft, 1 jumpCount, 2 jumpTime, 3 y, 4 fallState, 5 bonus, 6 score, 7 lives, 8
     * stage, 9 worldIndex, 10 scrollY, 11 candy count, 12 star mask, 13 pending event, 14 tick, then
     * 24 item types with -1 for inactive. restoreState() reads the same indices.
     */
    final ArrayList getDataForBundle() {
        ArrayList dataList = new ArrayList();
        // A run that was playing is recorded as paused, so restoring it waits for the player.
        if (gameState == 1) {
            gameState = 5;
        }
        // Menu and result screens also save the stage table, while a paused run was already saved
        // by pauseGame().
        if (gameState != 1 && gameState != 5) {
            SaveManager.saveStages(stageList, lives, score, candyCount);
        }
        dataList.add(player.jumpsLeft);
        dataList.add(player.jumpCount);
        // jumpTime and y are stored truncated to int.
        dataList.add((int) player.jumpTime);
        dataList.add((int) player.y);
        dataList.add(player.fallState);
        dataList.add(bonus);
        dataList.add(score);
        dataList.add(lives);
        dataList.add(stage);
        dataList.add(worldIndex);
        dataList.add(scrollY);
        dataList.add(candyCount);
        dataList.add(stageMap.getStarMask());
        dataList.add(stageMap.getPendingEvent());
        dataList.add(stageMap.getTick());
        for (int i = 0; i < itemSprites.length; i++) {
            if (itemSprites[i].isActive()) {
                dataList.add(itemSprites[i].type);
            } else {
                dataList.add(-1);
            }
        }
        return dataList;
    }

    public final float getMapSpeedforBundle() {
        // Together with the getters below, this supplies the non-integer values restoreState()
        // takes as parameters.
        return stageMap.getSpeed();
    }

    public final boolean getMapFinishforBundle() {
        return stageMap.isFinished();
    }

    public final double getPlayerDeltaYforBundle() {
        // Truncates deltaY to an int before widening it to double, so any fraction is lost.
        return (int) player.deltaY;
    }

    public final boolean getPlayerDizzyforBundle() {
        return player.dizzy;
    }

    public final byte getPlayerStateforBundle() {
        return player.state;
    }

    public final float getPlayerXforBundle() {
        return player.x;
    }

    public final float getPlayerYforBundle() {
        return player.y;
    }

    /**
     * Paints the current state from fields the loop thread updates. States 1, 3, 4 and 10 draw the
     * level scene first, and the state blocks further down paint their overlays on top in the same
     * pass.
     */
    @Override
    public final void onDraw(Canvas buffer) {
        // Back to front: backdrop window, scenery, items, platforms, player, ground, blocks,
        // enemies, and then the play HUD.
        if (gameState == 1 || gameState == 4 || gameState == 3
                 || gameState == 10) {
            buffer.drawBitmap(levelBuffer, scrollRect, fullRect, null);
            for (int i = 0; i < miscSprites.length; i++) {
                // A sprite is drawn only when y + scrollY is below screenHeight and its bottom
                // edge y + height + scrollY is above 0.
                if (miscSprites[i].isActive() && miscSprites[i].y + scrollY < screenHeight &&
                        miscSprites[i].y + miscSprites[i].height + scrollY > 0) {
                    // Scenery types 10, 11 and 15 get miscBitmaps[16] behind them, one unit lower.
                    // Types 12 and 14 are drawn one unit lower. Other types draw only when they
                    // have a bitmap.
                    if (miscSprites[i].type == 10 || miscSprites[i].type == 11 || miscSprites[i].type == 15) {
                        buffer.drawBitmap(miscBitmaps[16], miscSprites[i].x * scale,
                                (miscSprites[i].y + scrollY + 1.0f) * scale, null);
                        buffer.drawBitmap(miscBitmaps[miscSprites[i].type], miscSprites[i].x * scale,
                                (miscSprites[i].y + scrollY) * scale, null);
                    } else if (miscSprites[i].type == 12 || miscSprites[i].type == 14) {
                        buffer.drawBitmap(miscBitmaps[miscSprites[i].type], miscSprites[i].x * scale,
                                (miscSprites[i].y + scrollY + 1.0f) * scale, null);
                    } else {
                        if (miscSprites[i].type < miscBitmaps.length) {
                            buffer.drawBitmap(miscBitmaps[miscSprites[i].type], miscSprites[i].x * scale,
                                    (miscSprites[i].y + scrollY) * scale, null);
                        }
                    }
                }
            }
            for (int i = 0; i < itemSprites.length; i++) {
                if (itemSprites[i].isActive() && itemSprites[i].y + scrollY <
                        screenHeight && itemSprites[i].y + itemSprites[i].height + scrollY > 0) {
                        // Types 0 to 4 use the matching candy frame. Types 5, 7, 8, 17 and 18 get
                        // a glow 10 units up and left, timed by bobTimer. A star is hidden while
                        // its variant has bit 8, and a life while its variant is 1.
                        if (itemSprites[i].type < 5) {
                            buffer.drawBitmap(candyBitmaps[itemSprites[i].type],
                                    itemSprites[i].x * scale, (itemSprites[i].y + scrollY) * scale, null);
                        } else if (itemSprites[i].type == 5) {
                            buffer.drawBitmap(flashBitmaps[bobTimer.getIndex()], (itemSprites[i].x - 10) * scale,
                                    (itemSprites[i].y + scrollY - 10) * scale, null);
                            buffer.drawBitmap(wheelsBitmap, itemSprites[i].x * scale,
                                    (itemSprites[i].y + scrollY) * scale, null);
                        } else if (itemSprites[i].type == 7) {
                            if ((itemSprites[i].variant & 8) == 0) {
                                buffer.drawBitmap(flashBitmaps[bobTimer.getIndex()], (itemSprites[i].x - 10) * scale,
                                        (itemSprites[i].y + scrollY - 10) * scale, null);
                                buffer.drawBitmap(starBitmap, itemSprites[i].x * scale,
                                        (itemSprites[i].y + scrollY) * scale, null);
                            }
                        } else if (itemSprites[i].type == 8) {
                            if (itemSprites[i].variant != 1) {
                                buffer.drawBitmap(flashBitmaps[bobTimer.getIndex()], (itemSprites[i].x - 10) * scale,
                                        (itemSprites[i].y + scrollY - 10) * scale, null);
                                buffer.drawBitmap(lifeBitmap, itemSprites[i].x * scale,
                                        (itemSprites[i].y + scrollY) * scale, null);
                            }
                        } else if (itemSprites[i].type == 16) {
                            buffer.drawBitmap(candyBitmaps[1], itemSprites[i].x * scale,
                                    (itemSprites[i].y + scrollY) * scale, null);
                        } else if (itemSprites[i].type == 17) {
                            buffer.drawBitmap(flashBitmaps[bobTimer.getIndex()], (itemSprites[i].x - 10) * scale,
                                    (itemSprites[i].y + scrollY - 10) * scale, null);
                        } else if (itemSprites[i].type == 18) {
                            buffer.drawBitmap(flashBitmaps[bobTimer.getIndex()], (itemSprites[i].x - 10) * scale,
                                    (itemSprites[i].y + scrollY - 10) * scale, null);
                        }
                }
            }
            for (int i = 0; i < platformSprites.length; i++) {
                if (platformSprites[i].isActive() && platformSprites[i].y + scrollY <
                        screenHeight && platformSprites[i].y + platformSprites[i].height + scrollY > 0) {
                    // A hit platform shows the pressed spring frame or the gray slab. Untouched
                    // blue and red platforms switch frames with arrowTimer.
                    if (platformSprites[i].hit) {
                        if (platformSprites[i].type == 2) {
                            buffer.drawBitmap(springBitmaps[1], platformSprites[i].x * scale,
                                    (platformSprites[i].y + scrollY) * scale, null);
                        } else {
                            buffer.drawBitmap(grayPlatBitmap, platformSprites[i].x * scale,
                                    (platformSprites[i].y + scrollY) * scale, null);
                        }
                    } else if (platformSprites[i].type == 0) {
                        buffer.drawBitmap(bluePlatBitmaps[arrowTimer.getIndex()], platformSprites[i].x * scale,
                                (platformSprites[i].y + scrollY) * scale, null);
                    } else if (platformSprites[i].type == 1) {
                        buffer.drawBitmap(redPlatBitmaps[arrowTimer.getIndex()], platformSprites[i].x * scale,
                                (platformSprites[i].y + scrollY) * scale, null);
                    } else if (platformSprites[i].type == 2) {
                        buffer.drawBitmap(springBitmaps[0], platformSprites[i].x * scale,
                                (platformSprites[i].y + scrollY + 1.0f) * scale, null);
                    }
                }
            }
            drawPlayerSprite(buffer);
            // Ground is tiled every 20 units across the 320-unit view. A sprite at x -45 and 100
            // wide starts at -45 % 20 = -5 and ends at 55, so tiles land at -5, 15 and 35. The
            // tile at 35 is the right end, and there is no left end because x is negative.
            for (int i = 0; i < groundSprites.length; i++) {
                if (groundSprites[i].isActive() && groundSprites[i].y + scrollY <
                        screenHeight && groundSprites[i].y + groundSprites[i].height + scrollY > 0) {
                    int xEnd = (int) groundSprites[i].x + groundSprites[i].width;
                    int xStart = (int) groundSprites[i].x;
                    if (xStart < 0) {
                        xStart = xStart % 20;
                    }
                    if (xEnd > 320.0f) {
                        xEnd = 320;
                    }
                    for (int j = 0; j + xStart < xEnd; j += 20) {
                        if (groundSprites[i].x >= 0 && j == 0) {
                            buffer.drawBitmap(baseBitmaps[groundSprites[i].type * 3],
                                    (j + xStart) * scale, (groundSprites[i].y + scrollY) * scale,
                                    null);
                        } else if (xEnd < 320.0f && j + 20 + xStart >= xEnd) {
                            buffer.drawBitmap(baseBitmaps[groundSprites[i].type * 3 + 2],
                                    (j + xStart) * scale, (groundSprites[i].y + scrollY) * scale,
                                    null);
                        } else {
                            buffer.drawBitmap(baseBitmaps[groundSprites[i].type * 3 + 1],
                                    (j + xStart) * scale, (groundSprites[i].y + scrollY) * scale,
                                    null);
                        }
                    }
                }

            }
            for (int i = 0; i < blockSprites.length; i++) {
                if (blockSprites[i].isActive() && blockSprites[i].y + scrollY <
                        screenHeight && blockSprites[i].y + blockSprites[i].height + scrollY > 0) {
                    if (blockSprites[i].hit) {
                        // A hit block within 90 units of the player is drawn through a paint at
                        // alpha 0x88, making it translucent.
                        if (player.x + 90.0f >= blockSprites[i].x && player.x - 90.0f <=
                                blockSprites[i].x + blockSprites[i].width && player.y + 90.0f >= blockSprites[i].y &&
                                player.y - 90.0f <= blockSprites[i].y + blockSprites[i].height) {
                            paint.setColor(0x88000000);
                            buffer.drawBitmap(blockBitmaps[blockSprites[i].type],
                                    blockSprites[i].x * scale, (blockSprites[i].y + scrollY + 1.0f) * scale,
                                    paint);
                        } else {
                            buffer.drawBitmap(blockBitmaps[blockSprites[i].type],
                                    blockSprites[i].x * scale, (blockSprites[i].y + scrollY + 1.0f) * scale,
                                    null);
                        }
                    } else {
                        buffer.drawBitmap(blockBitmaps[blockSprites[i].type],
                                blockSprites[i].x * scale, (blockSprites[i].y + scrollY + 1.0f) * scale,
                                null);
                    }
                }
            }
            for (int i = 0; i < enemySprites.length; i++) {
                if (enemySprites[i].isActive() && enemySprites[i].y + scrollY <
                        screenHeight && enemySprites[i].y + enemySprites[i].height + scrollY > 0) {
                    // Types 0 to 4 animate with bobTimer. The rat (type 5) uses frames 0 and 1
                    // while its counter is negative, and 2 and 3 otherwise. The toad (type 6) uses
                    // its second frame while its step is positive.
                    if (enemySprites[i].type == 0) {
                        buffer.drawBitmap(greenCrowBitmaps[bobTimer.getIndex()], enemySprites[i].x * scale,
                                (enemySprites[i].y + scrollY) * scale, null);
                    } else if (enemySprites[i].type == 1) {
                        buffer.drawBitmap(flameBitmaps[bobTimer.getIndex()], enemySprites[i].x * scale,
                                (enemySprites[i].y + 1.0f + scrollY) * scale, null);
                    } else if (enemySprites[i].type == 2) {
                        buffer.drawBitmap(redCrowBitmaps[bobTimer.getIndex()], enemySprites[i].x * scale,
                                (enemySprites[i].y + scrollY) * scale, null);
                    } else if (enemySprites[i].type == 3) {
                        buffer.drawBitmap(blueCrowBitmaps[bobTimer.getIndex()], enemySprites[i].x * scale,
                                (enemySprites[i].y + scrollY) * scale, null);
                    } else if (enemySprites[i].type == 4) {
                        buffer.drawBitmap(piranhaBitmaps[bobTimer.getIndex()], enemySprites[i].x * scale,
                                (enemySprites[i].y + scrollY) * scale, null);
                    } else if (enemySprites[i].type == 5) {
                        if (enemySprites[i].getCounter() < 0.0f) {
                            buffer.drawBitmap(ratBitmaps[arrowTimer.getIndex()], enemySprites[i].x * scale,
                                    (enemySprites[i].y + 1.0f + scrollY) * scale, null);
                        } else {
                            buffer.drawBitmap(ratBitmaps[arrowTimer.getIndex() + 2], enemySprites[i].x * scale,
                                    (enemySprites[i].y + 1.0f + scrollY) * scale, null);
                        }
                    } else if (enemySprites[i].type == 6) {
                        if (enemySprites[i].getStep() > 0.0f) {
                            buffer.drawBitmap(toadBitmaps[1], enemySprites[i].x * scale,
                                    (enemySprites[i].y + scrollY) * scale, null);
                        } else {
                            buffer.drawBitmap(toadBitmaps[0], enemySprites[i].x * scale,
                                    (enemySprites[i].y + 1.0f + scrollY) * scale, null);
                        }
                    }
                }
            }
            // Play HUD: lives, one 'm' glyph per jump left, candies on stages not yet cleared, and
            // the stage number. "GO!" shows over a fading tint while blinkTimer runs.
            if (gameState == 1) {
                buffer.drawBitmap(lifeBitmap, tileSize, 0, null);
                drawBitmapText(buffer, "X" + lives, 2, 1, 1, 1, 0);
                String jumpBuffer = "";
                for (int i = 0; i < player.jumpsLeft; i++) {
                    jumpBuffer += "m";
                }
                drawBitmapText(buffer, jumpBuffer, 1, 2, 1, 1, 0);
                if (stageStatus != 2) {
                    buffer.drawBitmap(candyBitmaps[1], tileSize * 28, 0, null);
                    drawBitmapText(buffer, "X" + candyCount, 29, 1, 1, 0, 0);
                }
                drawBitmapText(buffer, "- STAGE " + Integer.toString(stage) + " -", 16, 0, 0, 1, 0);
                if (blinkTimer.running && gameState == 1) {
                    drawScreenTint(buffer, 0);
                    drawBitmapText(buffer, "GO!", 16, rows / 2, 0, 1, 0);
                }

                // Flash colors: 0 after a star, 1 after a hit, 2 when a jump is refused for lack
                // of jumps.
                if (flashColorIndex != -1) {
                    if (flashColorIndex == 0) {
                        drawFadeOverlay(buffer, 0xfcff00);
                    } else if (flashColorIndex == 1) {
                        drawFadeOverlay(buffer, 0xff4800);
                    } else if (flashColorIndex == 2) {
                        drawFadeOverlay(buffer, 0x999999);
                    }
                }
            }
        }
        // Logo splash: white until fade step 50, then fading by 6 alpha per step. Step 60 gives
        // alpha 195. When the fade stops, the title opens.
        if (gameState == 8) {
            if (fadeTimer.getIndex() >= 50) {
                paint.setColor((255 - ((fadeTimer.getIndex() - 50) * 6)) * 0x1000000 + 0xffffff);
            } else {
                paint.setColor(0xffffffff);
            }
            buffer.drawRect(0, 0, screenWidth, screenHeight, paint);
            buffer.drawBitmap(logoBitmap, tileSize * 11, (rows / 2 - 3) * tileSize, paint);
            if (!fadeTimer.running) {
                setState((byte) 7);
            }
        }
        if (gameState == 7) {
            drawTitleScreen(buffer);
        }
        // Paused screen over a darkened scene. The buttons appear once the pause fade is over.
        if (gameState == 5) {
            buffer.drawBitmap(levelBuffer, scrollRect, fullRect, null);
            paint.setColor(0xff000000);
            buffer.drawRect(0, 0, screenWidth, tileSize * 2, paint);
            buffer.drawRect(0, screenHeight - (tileSize * 2), screenWidth, screenHeight, paint);
            paint.setColor(0x8c000000);
            buffer.drawRect(0, tileSize * 2, screenWidth, screenHeight - (tileSize * 2), paint);
            drawRoundedPanel(buffer, 9, (rows / 2) - 3, 14, 6, 0xffcccccc);
            drawBitmapText(buffer, "GAME PAUSED", 16, (rows / 2) - 2, 0, 1, 0);
            if (!fadeTimer.running) {
                drawButton(buffer, 10, (rows / 2) + 1, "RESUME", 6, 1, 0xffff9300);
                drawButton(buffer, 18, (rows / 2) + 1, "QUIT", 4, 1, 0xffff0000);
            }
        }
        if (gameState == 0) {
            drawStageHud(buffer);
        }
        // Game over: the scene darkened behind black bars.
        if (gameState == 2) {
            buffer.drawBitmap(levelBuffer, scrollRect, fullRect, null);
            paint.setColor(0x77000000);
            buffer.drawRect(0, 0, screenWidth, screenHeight, paint);
            paint.setColor(0xff000000);
            buffer.drawRect(0, 0, screenWidth, tileSize * 2, paint);
            buffer.drawRect(0, screenHeight - (tileSize * 2), screenWidth, screenHeight, paint);
            // Score 0 means progress was reset, so a "STAGE 1" message shows. Its banner fades in
            // at alpha index * 25 over the first 10 fade steps.
            if (score == 0) {
                drawRoundedPanel(buffer, 9, (rows / 2) - 6, 14, 9, 0xffff9300);
                if (!fadeTimer.running) {
                    drawButton(buffer, 13, (rows / 2) + 4, "OK", 6, 1, 0xff0f9ef2);
                    drawBitmapText(buffer, "STAGE 1;WAITS FOR YOU!",
                            16, (rows / 2) + 1, 0, 0, 0);
                    if (!sfxPlayed) {
                        playSound(4);
                        sfxPlayed = true;
                    }
                }
                paint.setColor(0xff000000);
                if (fadeTimer.getIndex() <= 10 && fadeTimer.running) {
                    paint.setColor(0x1000000 * (fadeTimer.getIndex() * 25));
                }
                drawMessageBanner(buffer, 0, (rows / 2) - 2, paint);
                drawPlayerSprite(buffer);
                paint.setColor(0xff000000);
            } else if (dialogueIndex > 3) {
                if (!fadeTimer.running) {
                    drawRoundedPanel(buffer, 9, (rows / 2) - 5, 14, 8, 0xff999999);
                    drawMessageBanner(buffer, 1, (rows / 2) - 1, null);
                    drawButton(buffer, 13, (rows / 2) + 4, "MENU", 6, 1, 0xff0f9ef2);
                    if (skipTimer.getIndex() == 0) {
                        buffer.drawBitmap(lifeBitmap, tileSize * 15, (rows / 2 + 1) * tileSize, null);
                        drawBitmapText(buffer, "X" + lives, 16, (rows / 2) + 2, 1, 1, 0);
                    }
                    drawBitmapText(buffer, "SOME STARS WERE LOST",
                            16, (rows / 2) - 4, 0, 0, 0);
                    if (!sfxPlayed) {
                        playSound(4);
                        sfxPlayed = true;
                    }
                }
            } else {
                // Star-loss animation. Each finished fade advances dialogueIndex, and the star
                // count shows score + 3 - dialogueIndex, counting down from the old total to the
                // new one. With score 7 it shows 10, 9, 8 and 7 while the life counter beside it
                // rises from 0 to 3.
                buffer.drawBitmap(flashBitmaps[bobTimer.getIndex()], 0, tileSize * 2, null);
                buffer.drawBitmap(lifeBitmap, tileSize, tileSize * 3, null);
                drawBitmapText(buffer, "X" + dialogueIndex, 2, 4, 1, 1, 0);
                drawRoundedPanel(buffer, 13, (rows / 2) - 2, 6, 4, 0xffffc500);
                buffer.drawBitmap(starBitmap, tileSize * 15, (rows / 2 - 1) * tileSize, null);
                drawBitmapText(buffer, "X" + (score + 3 - dialogueIndex),
                        16, rows / 2, 1, 1, 0);
                if (fadeTimer.running) {
                    if ((!sfxPlayed && dialogueIndex > 0 && dialogueIndex < 4)) {
                        playSound(9);
                        sfxPlayed = true;
                    }
                }
                // Steps 1 to 3 get 15-step fades, each with a life sound. Step 4 gets a short fade
                // before the summary.
                if (!fadeTimer.running) {
                    dialogueIndex++;
                    if (dialogueIndex < 4) {
                        fadeTimer.setSize(15);
                    } else {
                        fadeTimer.setSize(5);
                    }
                    fadeTimer.running = true;
                    sfxPlayed = false;
                }
            }
        }
        // Stage clear: a gold panel, NEXT and REPLAY once the fade ends, and the earned stars
        // revealed at fade steps 35, 45 and 55.
        if (gameState == 4) {
            paint.setColor(0xff000000);
            buffer.drawRect(0, 0, screenWidth, tileSize * 2, paint);
            buffer.drawRect(0, screenHeight - (tileSize * 2), screenWidth, screenHeight, paint);
            paint.setColor(0x88ffffff);
            buffer.drawRect(0, tileSize * 2, screenWidth, screenHeight - (tileSize * 2), paint);
            drawRoundedPanel(buffer, 9, (rows / 2) - 5, 14, 8, 0xffffc500);
            if (!fadeTimer.running) {
                drawButton(buffer, 9, (rows / 2) + 4, "NEXT", 6, 1, 0xffffc500);
                drawButton(buffer, 19, (rows / 2) + 4, "REPLAY", 4, 1, 0xff0f9ef2);
            }
            // For the first 25 fade steps a black veil thins from alpha 250 by 10 per step.
            if (fadeTimer.getIndex() <= 25 && fadeTimer.running) {
                paint.setColor(0x1000000 * (250 - (fadeTimer.getIndex() * 10)));
                buffer.drawRect(0, tileSize * 2, screenWidth, screenHeight - (tileSize * 2), paint);
            }
            paint.setColor(0xff000000);
            drawMessageBanner(buffer, 2, (rows / 2) - 1, paint);
            if (fadeTimer.getIndex() >= 35 || !fadeTimer.running) {
                if (stage == 71) {
                    drawBitmapText(buffer, "STAGE ? COMPLETE!", 16, (rows / 2) - 4, 0, 1, 0);
                } else if (stage == 72) {
                    drawBitmapText(buffer, "STAGE ?? COMPLETE!", 16, (rows / 2) - 4, 0, 1, 0);
                } else {
                    drawBitmapText(buffer, "STAGE " + stage + " COMPLETE!",
                            16, (rows / 2) - 4, 0, 1, 0);
                }
            }
            if (fadeTimer.getIndex() >= 35 || !fadeTimer.running) {
                if (bonus > 0) {
                    // Stars are centered on column 16: one star at 15; two at 14 and 16; three at
                    // 13, 15 and 17.
                    buffer.drawBitmap(flashBitmaps[bobTimer.getIndex()], (16 - (1 * bonus) - 1) * tileSize, tileSize * (rows / 2 - 1), null);
                    buffer.drawBitmap(starBitmap, (16 - (1 * bonus)) * tileSize, tileSize * (rows / 2), null);
                    // Flash and sound fire only on a draw where the fade index is exactly 35 and
                    // sfxPlayed is false. A further draw at that same index clears sfxPlayed
                    // again.
                    if (fadeTimer.getIndex() == 35) {
                        if (!sfxPlayed) {
                            flashColorIndex = 0;
                            flashFrames = 10;
                            playSound(8);
                            sfxPlayed = true;
                        } else {
                            sfxPlayed = false;
                        }
                    }
                }
            }
            if (fadeTimer.getIndex() >= 45 || !fadeTimer.running) {
                if (bonus > 1) {
                    buffer.drawBitmap(flashBitmaps[bobTimer.getIndex()], (18 - (1 * bonus) - 1) * tileSize, tileSize * (rows / 2 - 1), null);
                    buffer.drawBitmap(starBitmap, (16 - (1 * bonus) + 2) * tileSize, tileSize * (rows / 2), null);
                    if (fadeTimer.getIndex() == 45) {
                        if (!sfxPlayed) {
                            flashColorIndex = 0;
                            flashFrames = 10;
                            playSound(8);
                            sfxPlayed = true;
                        } else {
                            sfxPlayed = false;
                        }
                    }
                }
            }
            if (fadeTimer.getIndex() >= 55 || !fadeTimer.running) {
                if (bonus == 3) {
                    buffer.drawBitmap(flashBitmaps[bobTimer.getIndex()], (20 - (1 * bonus) - 1) * tileSize, tileSize * (rows / 2 - 1), null);
                    buffer.drawBitmap(starBitmap, (16 - (1 * bonus) + 4) * tileSize, tileSize * (rows / 2), null);
                    if (fadeTimer.getIndex() == 55) {
                        if (!sfxPlayed) {
                            flashColorIndex = 0;
                            flashFrames = 10;
                            playSound(8);
                            sfxPlayed = true;
                        } else {
                            sfxPlayed = false;
                        }
                    }
                }
            }
            if (flashColorIndex != -1) {
                if (flashColorIndex == 0) {
                    drawFadeOverlay(buffer, 0xfcff00);
                } else if (flashColorIndex == 1) {
                    drawFadeOverlay(buffer, 0xff4800);
                }
            }
        }
        // Story dialogue after a clear, drawn over the level scene.
        if (gameState == 10) {
            paint.setColor(0xff000000);
            buffer.drawRect(0, 0, screenWidth, tileSize * 2, paint);
            buffer.drawRect(0, screenHeight - (tileSize * 2), screenWidth, screenHeight, paint);
            // The panel appears after 38 fade steps for the first line and 3 for later lines, or
            // once the fade is done.
            if ((dialogueIndex == 0 && fadeTimer.getIndex() >= 38) ||
                    (dialogueIndex != 0 && fadeTimer.getIndex() >= 3) || !fadeTimer.running) {
                // The last character of a line styles it: 'n' gives a blue panel. 'h' puts a
                // bubble over the player. 'o', 'p' and 'v' put one two tiles left of the first
                // scenery sprite of type 13, 14 or 12.
                if (StoryScript.dialogueLines[dialogueSet][dialogueIndex].charAt(StoryScript.dialogueLines[dialogueSet][dialogueIndex].length() -
                        1) == 'n') {
                    drawRoundedPanel(buffer, 2, 3, 28, 6, 0xff0f9ef2);
                } else {
                    drawRoundedPanel(buffer, 2, 3, 28, 6, 0xffcccccc);
                }
                if (StoryScript.dialogueLines[dialogueSet][dialogueIndex].charAt(StoryScript.dialogueLines[dialogueSet][dialogueIndex].length() -
                        1) == 'h') {
                    buffer.drawBitmap(bubbleBitmaps[0], (player.x + 30.0f) * scale,
                            tileSize * 9, null);
                } else if (StoryScript.dialogueLines[dialogueSet][dialogueIndex].charAt(StoryScript.dialogueLines[dialogueSet][dialogueIndex].length() -
                        1) == 'o') {
                    buffer.drawBitmap(bubbleBitmaps[1], findSpawnX(13) * scale - tileSize * 2,
                            tileSize * 9, null);
                } else if (StoryScript.dialogueLines[dialogueSet][dialogueIndex].charAt(StoryScript.dialogueLines[dialogueSet][dialogueIndex].length() -
                        1) == 'p') {
                    buffer.drawBitmap(bubbleBitmaps[1], findSpawnX(14) * scale - tileSize * 2,
                            tileSize * 9, null);
                } else if (StoryScript.dialogueLines[dialogueSet][dialogueIndex].charAt(StoryScript.dialogueLines[dialogueSet][dialogueIndex].length() -
                        1) == 'v') {
                    buffer.drawBitmap(bubbleBitmaps[1], findSpawnX(12) * scale - tileSize * 2,
                            tileSize * 9, null);
                }
            }
            if (!fadeTimer.running) {
                if (!sfxPlayed) {
                    playSound(2);
                    sfxPlayed = true;
                }
                drawBitmapText(buffer, "(" + (dialogueIndex + 1) + "/" +
                                StoryScript.dialogueLines[dialogueSet].length + ")", 30, 8,
                        -1, 1, 0);
                drawBitmapText(buffer, StoryScript.dialogueLines[dialogueSet][dialogueIndex],
                        16, 6, 0, 0, 0);
                if (dialogueIndex > 0) {
                    if (arrowTimer.getIndex() == 1) {
                        drawBitmapText(buffer, "<", 0, 6, 1, 0, 0);
                    } else {
                        drawBitmapText(buffer, " <", 0, 6, 1, 0, 0);
                    }
                }
                if (dialogueIndex + 1 < StoryScript.dialogueLines[dialogueSet].length) {
                    if (arrowTimer.getIndex() == 1) {
                        drawBitmapText(buffer, " >", 30, 6, 1, 0, 0);
                    } else {
                        drawBitmapText(buffer, ">", 30, 6, 1, 0, 0);
                    }
                }
                // The SKIP label blinks with skipTimer, while the button itself stays put so it
                // can always be tapped.
                if (skipTimer.getIndex() == 0) {
                    drawButton(buffer, 24, 10, "SKIP", 6, 1, 0xffffc500);
                } else {
                    drawButton(buffer, 24, 10, "", 6, 1, 0xffffc500);
                }
            }
        }
        if (gameState == 6) {
            drawLevelSelect(buffer);
        }
        // Life lost: RETRY and MENU after the fade, lives blinking, a white tint while blinkTimer
        // runs, and the banner fading in over the first 10 steps.
        if (gameState == 3) {
            paint.setColor(0xff000000);
            buffer.drawRect(0, 0, screenWidth, tileSize * 2, paint);
            buffer.drawRect(0, screenHeight - (tileSize * 2), screenWidth, screenHeight, paint);
            paint.setColor(0x88ffffff);
            buffer.drawRect(0, tileSize * 2, screenWidth, screenHeight - (tileSize * 2), paint);
            drawRoundedPanel(buffer, 9, (rows / 2) - 5, 14, 8, 0xff999999);
            if (!fadeTimer.running) {
                if (!sfxPlayed) {
                    playSound(4);
                    sfxPlayed = true;
                }
                drawButton(buffer, 9, (rows / 2) + 4, "RETRY", 6, 1, 0xff0f9ef2);
                drawButton(buffer, 19, (rows / 2) + 4, "MENU", 4, 1, 0xffff0000);
            }
            if (stage == 71) {
                drawBitmapText(buffer, "STAGE ?", 16, (rows / 2) - 4, 0, 1, 0);
            } else if (stage == 72) {
                drawBitmapText(buffer, "STAGE ??", 16, (rows / 2) - 4, 0, 1, 0);
            } else {
                drawBitmapText(buffer, "STAGE " + stage, 16, (rows / 2) - 4, 0, 1, 0);
            }
            if (skipTimer.getIndex() == 0) {
                buffer.drawBitmap(lifeBitmap, tileSize * 15, (rows / 2 + 1) * tileSize, null);
                drawBitmapText(buffer, "X" + lives, 16, (rows / 2) + 2, 1, 1, 0);
            }
            if (blinkTimer.running) {
                drawScreenTint(buffer, 1);
            }
            paint.setColor(0xff000000);
            if (fadeTimer.getIndex() <= 10 && fadeTimer.running) {
                paint.setColor(0x1000000 * (fadeTimer.getIndex() * 25));
            }
            drawMessageBanner(buffer, 1, (rows / 2) - 1, paint);
        }
        // Reset confirmation drawn over a darkened level select.
        if (gameState == 9) {
            drawLevelSelect(buffer);
            paint.setColor(0xbb000000);
            buffer.drawRect(0, 0, screenWidth, screenHeight, paint);
            drawRoundedPanel(buffer, 7, (rows / 2) - 4, 18, 8, 0xffcccccc);
            drawBitmapText(buffer, "THIS WILL DELETE ALL YOU;GAME PROGRESS, CONTINUE?",
                    8, (rows / 2) - 2, 1, 0xffff9300, 0);
            if (!fadeTimer.running) {
                drawButton(buffer, 8, (rows / 2) + 2, "NO", 6, 1, 0xff0f9ef2);
                drawButton(buffer, 20, (rows / 2) + 2, "YES", 4, 1, 0xffff0000);
            }
        }
    }

    /**
     * Play screens use taps: ACTION_DOWN jumps and ACTION_UP may end a rise. Other screens take
     * buttons and swipes on ACTION_UP. The button sound plays only when an action was taken.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean playButtonSound = false;
        if (gameState == 1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Take a jump once the run has started.
                if (started) {
                    byte result;
                    // Stage 71 allows a full jump at any moment without spending jumps, unless
                    // dizzy.
                    if (stage == 71) {
                        if (!player.dizzy) {
                            player.jumpTime = 48.0f;
                            player.state = 1;
                            result = 1;
                        } else {
                            result = 0;
                        }
                    } else if (player.jumpsLeft <= 0 && !player.dizzy && player.jumpCount < 2) {
                        result = -1;
                    } else if (player.state == 4 && !player.dizzy && player.jumpCount < 2
                            && player.jumpCount != -1 && player.fallState == 0) {
                        player.jumpCount++;
                        player.state = 1;
                        player.jumpTime = 48 / (player.jumpCount + 1);
                        player.jumpsLeft--;
                        result = 1;
                    } else if (player.state == 0 && !player.dizzy && player.fallState == 0) {
                        player.jumpTime = 48.0f;
                        player.state = 1;
                        player.jumpsLeft--;
                        result = 1;
                    } else {
                        result = 0;
                    }
                    // A successful jump plays the sway animation four times.
                    if (result == 1) {
                        swayTimer.repeatLimit = 4;
                        swayTimer.cycles = 0;
                        swayTimer.running = true;
                        playSound(0);
                    } else if (result == -1) {
                        playSound(14);
                        flashColorIndex = 2;
                        flashFrames = 10;
                    }
                }
            }
            // Lifting the finger while still rising calls player.die().
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (player.state == 1) {
                    player.die();
                }
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A press during a fade is marked -1, so its release cannot hit any button and
                // fails the swipe tests.
                if (fadeTimer.running) {
                    touchDownX = -1;
                    touchDownY = -1;
                } else {
                    touchDownX = (int) (event.getX());
                    touchDownY = (int) (event.getY());
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP && !fadeTimer.running) {
                if (gameState == 0) {
                    // A horizontal drag longer than 4 tiles pages instead of tapping. A finger
                    // moving right goes back, and moving left goes forward. At tileSize 20, down
                    // at 100 and up at 190 goes back, because 100 < 190 - 80.
                    if (touchDownX < (int) (event.getX()) - tileSize * 4 && touchDownX >= 0 && dialogueSet != -1) {
                        if (dialogueIndex > 0) {
                            dialogueIndex--;
                            fadeTimer.setSize(5);
                            fadeTimer.running = true;
                            sfxPlayed = false;
                            playButtonSound = true;
                        }
                    } else if (touchDownX > (int) (event.getX()) + tileSize * 4 && touchDownX >= 0 && dialogueSet != -1) {
                        if (dialogueIndex + 1 < StoryScript.hintLines[dialogueSet].length) {
                            dialogueIndex++;
                            fadeTimer.setSize(5);
                            fadeTimer.running = true;
                            sfxPlayed = false;
                            playButtonSound = true;
                        }
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 13, (rows / 2) + 4, 6, 1) &&
                            inRect(touchDownX, touchDownY, 13, (rows / 2) + 4, 6, 1)) {
                        if (stageStatus == 2 || dialogueSet == -1) {
                            setState((byte) 1);
                            playButtonSound = true;
                        } else if (dialogueIndex + 1 == StoryScript.hintLines[dialogueSet].length) {
                            setState((byte) 1);
                            playButtonSound = true;
                        }
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 2, (rows / 2) + 4, 4, 1) &&
                            inRect(touchDownX, touchDownY, 2, (rows / 2) + 4, 4, 1)) {
                        if (stageStatus == 2 || dialogueSet == -1) {
                            setState((byte) 6);
                            playButtonSound = true;
                        } else if (dialogueIndex + 1 == StoryScript.hintLines[dialogueSet].length) {
                            setState((byte) 6);
                            playButtonSound = true;
                        }
                    }
                } else if (gameState == 7) {
                    if (inRect((int) (event.getX()), (int) (event.getY()), 12, rows - 6, 4, 3) &&
                            inRect(touchDownX, touchDownY, 12, rows - 6, 4, 3)) {
                        setState((byte) 6);
                        playButtonSound = true;
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 26, rows - 6, 3, 2) &&
                            inRect(touchDownX, touchDownY, 26, rows - 6, 3, 2)) {
                        soundOn = !soundOn;
                        playButtonSound = true;
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 18, rows - 5, 4, 2) &&
                            inRect(touchDownX, touchDownY, 18, rows - 5, 4, 2)) {
                        System.exit(0);
                        playButtonSound = true;
                    }
                } else if (gameState == 2) {
                    if (inRect((int) (event.getX()), (int) (event.getY()), 13, (rows / 2) + 4, 6, 3) &&
                            inRect(touchDownX, touchDownY, 13, (rows / 2) + 4, 6, 3)) {
                        setState((byte) 6);
                        playButtonSound = true;
                    }
                } else if (gameState == 3) {
                    // Retrying a failed secret stage sends the player back to stage 40 or 55, with
                    // candies at 0.
                    if (inRect((int) (event.getX()), (int) (event.getY()), 9, (rows / 2) + 4, 6, 1) &&
                            inRect(touchDownX, touchDownY, 9, (rows / 2) + 4, 6, 1)) {
                        if (stage == 71) {
                            candyCount = 0;
                            stage = 40;
                            stageMap.start(stage, (StageData) stageList.get(stage));
                            worldIndex = (stage - 1) / 4;
                            renderBackdrop(worldIndex, (stage - 1) % 4);
                        } else if (stage == 72) {
                            candyCount = 0;
                            stage = 55;
                            stageMap.start(stage, (StageData) stageList.get(stage));
                            worldIndex = (stage - 1) / 4;
                            renderBackdrop(worldIndex, (stage - 1) % 4);
                        }
                        setState((byte) 0);
                        playButtonSound = true;
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 19, (rows / 2) + 4, 4, 1) &&
                            inRect(touchDownX, touchDownY, 19, (rows / 2) + 4, 4, 1)) {
                        setState((byte) 6);
                        playButtonSound = true;
                    }
                } else if (gameState == 5) {
                    // RESUME returns straight to play without running setState().
                    if (inRect((int) (event.getX()), (int) (event.getY()), 10, (rows / 2) + 1, 6, 1) &&
                            inRect(touchDownX, touchDownY, 10, (rows / 2) + 1, 6, 1)) {
                        gameState = 1;
                        playButtonSound = true;
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 18, (rows / 2) + 1, 4, 1) &&
                            inRect(touchDownX, touchDownY, 18, (rows / 2) + 1, 4, 2)) {
                        lives--;
                        if (stageStatus < 2) {
                            ((StageData) stageList.get(stage)).values[4] = 0;
                        }
                        if (lives <= 0) {
                            if (score > 3) {
                                deductStars();
                                rebuildBonusList();
                                updateStageUnlocks();
                                mapPage = (stage - 1) / stagesPerPage;
                            } else {
                                resetProgress();
                                score = 0;
                                mapPage = 0;
                            }
                            lives = 3;
                            setState((byte) 2);
                        } else {
                            setState((byte) 3);
                        }
                        playButtonSound = true;
                    }
                } else if (gameState == 9) {
                    if (inRect((int) (event.getX()), (int) (event.getY()), 8, (rows / 2) + 2, 6, 1) &&
                            inRect(touchDownX, touchDownY, 8, (rows / 2) + 2, 6, 1)) {
                        setState((byte) 6);
                        playButtonSound = true;
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 20, (rows / 2) + 2, 4, 1) &&
                            inRect(touchDownX, touchDownY, 20, (rows / 2) + 2, 4, 1)) {
                        resetProgress();
                        setState((byte) 6);
                        playButtonSound = true;
                    }
                } else if (gameState == 4) {
                    if (inRect((int) (event.getX()), (int) (event.getY()), 9, (rows / 2) + 4, 6, 1) &&
                            inRect(touchDownX, touchDownY, 9, (rows / 2) + 4, 6, 1)) {
                        setState((byte) 6);
                        playButtonSound = true;
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 19, (rows / 2) + 4, 6, 1) &&
                            inRect(touchDownX, touchDownY, 19, (rows / 2) + 4, 4, 1)) {
                        setState((byte) 0);
                        playButtonSound = true;
                    }
                } else if (gameState == 6) {
                    if (inRect((int) (event.getX()), (int) (event.getY()), 26, rows - 4, 4, 1) &&
                            inRect(touchDownX, touchDownY, 26, rows - 4, 4, 1)) {
                        setState((byte) 9);
                        playButtonSound = true;
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 2, rows - 4, 4, 1) &&
                            inRect(touchDownX, touchDownY, 2, rows - 4, 4, 1)) {
                        host.showInterstitial();
                        setState((byte) 7);
                        playButtonSound = true;
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 6, rows - 4, 20, 1) &&
                            inRect(touchDownX, touchDownY, 6, rows - 4, 20, 1)) {
                        // Maps the press back to a dot index. With 12 pages, a press in tile
                        // column 13 gives 13 - 16 + 6 = 3.
                        int touchedDot = touchDownX / tileSize - 16 + (pageCount / 2);
                        if (touchedDot >= 0 && touchedDot < pageCount) {
                            mapPage = touchedDot;
                            setState((byte) 6);
                            playButtonSound = true;
                        }
                    } else if (touchDownX < (int) (event.getX()) - tileSize * 4 && touchDownX >= 0) {
                        if (mapPage - 1 >= 0) {
                            mapPage--;
                            setState((byte) 6);
                            playButtonSound = true;
                        }
                    } else if (touchDownX > (int) (event.getX()) + tileSize * 4 && touchDownX >= 0) {
                        if (mapPage + 1 < pageCount) {
                            mapPage++;
                            setState((byte) 6);
                            playButtonSound = true;
                        }
                    } else {
                        int i = 0;
                        int j = 0;
                        for (int m = 0; m < stagesPerPage; m++) {
                            int stageBuffer = 1 + m + (stagesPerPage * mapPage);
                            int topLevelStages = rows / 2 - (((stagesPerPage / 6) * 2));
                            if (inRect((int) (event.getX()), (int) (event.getY()), i * 5 + 2, topLevelStages + j * 5, 4, 4) &&
                                inRect(touchDownX, touchDownY, i * 5 + 2, topLevelStages + j * 5, 4, 4) &&
                                    stageBuffer < stageList.size() && ((StageData) stageList.get(stageBuffer)).values[5] != 0) {
                                // The secret stages can be entered only through the warp, never
                                // from the grid.
                                if (stageBuffer != 71 && stageBuffer != 72) {
                                    stage = stageBuffer;
                                    stageMap.start(stageBuffer, (StageData) stageList.get(stageBuffer));
                                    worldIndex = (stage - 1) / 4;
                                    renderBackdrop(worldIndex, (stage - 1) % 4);
                                    playButtonSound = true;
                                    setState((byte) 0);
                                }
                            }
                            ++i;
                            if (i >= 6) {
                                ++j;
                                i = 0;
                            }
                        }
                    }
                } else if (gameState == 10) {
                    if (touchDownX < (int) (event.getX()) - tileSize * 4 && touchDownX >= 0 && dialogueSet != -1) {
                        if (dialogueIndex > 0) {
                            dialogueIndex--;
                            fadeTimer.setSize(5);
                            fadeTimer.running = true;
                            sfxPlayed = false;
                            playButtonSound = true;
                        }
                    } else if (touchDownX > (int) (event.getX()) + tileSize * 4 && touchDownX >= 0 && dialogueSet != -1) {
                        if (dialogueIndex + 1 < StoryScript.dialogueLines[dialogueSet].length) {
                            dialogueIndex++;
                            fadeTimer.setSize(5);
                            fadeTimer.running = true;
                            sfxPlayed = false;
                            playButtonSound = true;
                        }
                    } else if (inRect((int) (event.getX()), (int) (event.getY()), 24, 10, 6, 1) &&
                            inRect(touchDownX, touchDownY, 24, 10, 6, 1)) {
                        setState((byte) 4);
                        playButtonSound = true;
                    }
                }
                // The touch is spent, so a later release without a new press cannot act.
                touchDownX = -1;
                touchDownY = -1;
            }
            // The first ACTION_DOWN block cleared the press because a fade is running. The
            // dialogue and title screens record it anyway, so SKIP and the title buttons work
            // during their fades.
            if (event.getAction() == MotionEvent.ACTION_DOWN && fadeTimer.running &&
                    (gameState == 10 || gameState == 7)) {
                touchDownX = (int) (event.getX());
                touchDownY = (int) (event.getY());
            }
            // These releases land here, since the block above runs only once the fade has stopped.
            if (event.getAction() == MotionEvent.ACTION_UP && fadeTimer.running) {
                if (gameState == 10) {
                    if (inRect(touchDownX, touchDownY, 24, 10, 6, 1) &&
                            inRect((int) (event.getX()), (int) (event.getY()), 24, 10, 6, 1)) {
                        setState((byte) 4);
                        playButtonSound = true;
                    }
                } else if (gameState == 7) {
                    if (inRect(touchDownX, touchDownY, 12, rows - 6, 4, 3) &&
                            inRect((int) (event.getX()), (int) (event.getY()), 12, rows - 6, 4, 3)) {
                        setState((byte) 6);
                        playButtonSound = true;
                    } else if (inRect(touchDownX, touchDownY, 26, rows - 6, 3, 2) &&
                            inRect((int) (event.getX()), (int) (event.getY()), 26, rows - 6, 3, 2)) {
                        soundOn = !soundOn;
                        playButtonSound = true;
                    } else if (inRect(touchDownX, touchDownY, 18, rows - 5, 4, 2) &&
                            inRect((int) (event.getX()), (int) (event.getY()), 18, rows - 5, 4, 2)) {
                        System.exit(0);
                        playButtonSound = true;
                    }
                }
            }
            if (playButtonSound) {
                playSound(3);
            }
        }
        // Always consumes the event, so the matching ACTION_UP is delivered.
        return true;
    }

    /**
     * Fixed-step loop with about 5 ms of sleep per pass and no frame timing. Only the timers for
     * the current state advance, then a redraw is queued. The loop ends once the view leaves its
     * window, as it does when its Activity is destroyed.
     */
    @Override
    public final void run() {
        while (true) {
            if (gameState == 1) {
                updateGame();
            }
            // updateGame() may change gameState, so the timer branch tests it again.
            if (gameState == 1) {
                blinkTimer.tick();
                jumpTimer.tick();
                swayTimer.tick();
                arrowTimer.tick();
                bobTimer.tick();
            } else if (gameState == 0) {
                skipTimer.tick();
                arrowTimer.tick();
                blinkTimer.tick();
            } else if (gameState == 2) {
                skipTimer.tick();
                bobTimer.tick();
            } else if (gameState == 4 || gameState == 10) {
                arrowTimer.tick();
                bobTimer.tick();
                blinkTimer.tick();
                monsterTimer.tick();
                skipTimer.tick();
                // On the dialogue screen the view follows the player upward, keeping it at screen
                // y 120.
                if (gameState == 10 && player.y < 120) {
                    scrollY = -(int) (player.y - 120);
                }
            } else if (gameState == 7) {
                blinkTimer.tick();
                sceneTimer.tick();
                skipTimer.tick();
                bobTimer.tick();
                monsterTimer.tick();
            } else if (gameState == 6) {
                skipTimer.tick();
                bobTimer.tick();
                arrowTimer.tick();
            } else if (gameState == 3) {
                skipTimer.tick();
            }
            // Fade and flash timers tick in every state, so fades end and labels pulse on any
            // screen.
            fadeTimer.tick();
            flashTimer.tick();
            // Posts a redraw to the UI thread; this thread never draws itself.
            postInvalidate();
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                // Set off by onDetachedFromWindow(). An interrupt that lands between sleeps makes
                // the next sleep throw at once.
                return;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop thread when the view leaves its window.
        thread.interrupt();
    }

    /**
     * Switches screens and runs the new screen's entry actions: ad visibility through host, fades,
     * timers, sounds and saves.
     */
    final void setState(byte state) {
        gameState = state;
        // Every change rearms that screen's one-shot sounds.
        sfxPlayed = false;
        if (gameState == 1) {
            host.hideBanner();
            // Runs one update at once on the calling thread before the loop's next pass. The "GO!"
            // tint starts with it.
            updateGame();
            blinkTimer.reset();
            blinkTimer.running = true;
        } else if (gameState == 0) {
            host.showBanner();
            // A fresh run on the stage already loaded into stageMap. Hints are looked up by stage,
            // and stages with hints get a short fade while the others get a longer one.
            resetGame();
            dialogueIndex = 0;
            dialogueSet = -1;
            for (int i = 0; i < StoryScript.hintStageIndexes.length; i++) {
                if (StoryScript.hintStageIndexes[i] == stage) {
                    dialogueSet = i;
                    break;
                }
            }
            if (dialogueSet != -1) {
                fadeTimer.setSize(5);
            } else {
                fadeTimer.setSize(35);
            }
            fadeTimer.running = true;
            blinkTimer.reset();
            blinkTimer.running = true;
            stageStatus = ((StageData) stageList.get(stage)).values[5];
        } else if (gameState == 2) {
            // Game over: enemies vanish, and a reset (score 0) gets its own sound and a longer
            // fade. The player is set up as the screen's dizzy figure, lives return to 3 and
            // progress is saved.
            host.showInterstitial();
            for (int i = 0; i < enemySprites.length; i++) {
                enemySprites[i].deactivate();
            }
            fadeTimer.running = true;
            if (score == 0) {
                playSound(10);
                fadeTimer.setSize(30);
            } else {
                fadeTimer.setSize(20);
            }
            sfxPlayed = false;
            dialogueIndex = 0;
            // Coordinates are logical units at 10 per tile: x 140, on tile row rows / 2 - 2.
            player.respawn(140, (int) (((rows / 2) - 2) * 10.0f));
            player.dizzy = true;
            scrollY = 0;
            lives = 3;
            SaveManager.saveStages(stageList, lives, score, candyCount);
            deathCount = 0;
        } else if (gameState == 4) {
            // Stage clear: a win sound, and the fade length follows the star count. 3 stars give
            // 60 steps, which leaves room for the reveals at 35, 45 and 55; 0 stars give 30.
            host.showBanner();
            playSound(12);
            for (int i = 0; i < enemySprites.length; i++) {
                enemySprites[i].deactivate();
            }
            fadeTimer.setSize((bonus * 10) + 30);
            fadeTimer.running = true;
            monsterTimer.setSize(random.nextInt(40) + 50);
            monsterTimer.running = true;
            blinkTimer.reset();
            blinkTimer.running = true;
            // The earned-star list and the save pick up the new mask before the player can leave.
            rebuildBonusList();
            SaveManager.saveStages(stageList, lives, score, candyCount);
            // The backdrop snaps back to its left edge behind the clear panel.
            scrollRect.set(0, 0, screenWidth, screenHeight);
        } else if (gameState == 10) {
            // Story screen: enemies vanish, the idle timer restarts and the first line fades in.
            // Progress is saved first.
            host.hideBanner();
            for (int i = 0; i < enemySprites.length; i++) {
                enemySprites[i].deactivate();
            }
            dialogueIndex = 0;
            monsterTimer.setSize(random.nextInt(40) + 50);
            monsterTimer.running = true;
            fadeTimer.setSize(5);
            fadeTimer.running = true;
            blinkTimer.reset();
            blinkTimer.running = true;
            SaveManager.saveStages(stageList, lives, score, candyCount);
        } else if (gameState == 3) {
            // Life lost: a sound, the fade, a save, and an interstitial on every fifth loss.
            host.showBanner();
            playSound(13);
            if (deathCount >= 5) {
                deathCount = 0;
                host.showInterstitial();
            }
            for (int i = 0; i < enemySprites.length; i++) {
                enemySprites[i].deactivate();
            }
            fadeTimer.setSize(30);
            fadeTimer.running = true;
            SaveManager.saveStages(stageList, lives, score, candyCount);
        } else if (gameState == 7) {
            // Title: the idle timer gets a random 20 to 39 steps, the pan starts, and the player
            // stands three rows above the bottom on world 0's backdrop. Pools are cleared so no
            // level sprites remain.
            host.hideBanner();
            monsterTimer.setSize(random.nextInt(20) + 20);
            monsterTimer.running = true;
            sceneTimer.running = true;
            fadeTimer.setSize(30);
            fadeTimer.running = true;
            blinkTimer.reset();
            blinkTimer.running = true;
            blinkTimer.reset();
            bobTimer.running = true;
            player.respawn(100, (int) (((rows - 3) * 10.0f)));
            scrollY = 0;
            renderBackdrop(0, 0);
            clearSprites();
            scrollRect.set(0, 0, screenWidth, screenHeight);
        } else if (gameState == 8) {
            // The logo splash lasts for a 90-step fade.
            fadeTimer.setSize(90);
            fadeTimer.running = true;
        } else if (gameState == 6) {
            host.hideBanner();
            // Level select uses world 7's backdrop.
            renderBackdrop(7, 0);
            fadeTimer.setSize(10);
            fadeTimer.running = true;
            skipTimer.running = true;
            skipTimer.reset();
            arrowTimer.running = true;
            // Opens the first locked stage whose requirement is met and selects it, stopping at
            // the first stage that is not cleared. With stages 1 to 3 cleared, stage 4 locked and
            // requiring 5, and score 6, stage 4 becomes open, stage becomes 4 and mapPage (4 - 1)
            // / 6 = 0.
            for (int i = 1; i < stageList.size(); i++) {
                if (score >= ((StageData) stageList.get(i)).values[1]) {
                    if (((StageData) stageList.get(i)).values[5] == 0) {
                        ((StageData) stageList.get(i)).values[5] = 1;
                        stage = i;
                        mapPage = (stage - 1) / stagesPerPage;
                    }
                }
                if (((StageData) stageList.get(i)).values[5] != 2) {
                    break;
                }
            }
            // Pans the backdrop in step with the page, from 0 on the first page to 320 units on
            // the last; a single page stays at 0.
            scrollRect.set((int) (320 / Math.max(pageCount - 1, 1) * mapPage * scale), 0, (int) (320 / Math.max(pageCount - 1, 1) * mapPage * scale) + screenWidth, screenHeight);
        } else if (gameState == 9) {
            // Reset confirmation: a short fade before its buttons appear.
            host.showBanner();
            fadeTimer.setSize(10);
            fadeTimer.running = true;
        } else if (gameState == 5) {
            // Pausing through setState() only shows the banner; the run keeps its state.
            host.showBanner();
        }
    }
}
