/*
 * Builds the game screen, carries a running game across Activity recreation and serves ad
 * requests. onCreate points SaveManager at the app's files directory before constructing GameView.
 * It tells the view whether this is a recreation and whether the ringer is in normal mode, then
 * stacks the view and the banner in one FrameLayout. onSaveInstanceState writes the view's state
 * under fixed keys, and onCreate reads the same keys back into restoreState once the layout is
 * set. Back and onPause go straight to the view, and each ad call hands its work to the UI thread.
 */
package com.zaldenia.runrun;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import ads.BannerView;
import ads.Interstitial;

/**
 * The host that GameView expects: it shows the game with an ad banner over its bottom edge, hands
 * on the back key and pauses, and keeps a running game when Android recreates it.
 */
public final class MainActivity extends Activity implements AdController {
    GameView gameView;
    BannerView banner;
    final Interstitial interstitial = new Interstitial();

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        // Must come before the GameView constructor, as progress is read from and written to this
        // directory.
        SaveManager.directory = getFilesDir();
        banner = new BannerView(this);
        final AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // A non-null Bundle marks a recreation; the last argument is false for both silent and
        // vibrate modes.
        gameView = new GameView(this, state != null,
                audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        final FrameLayout layout = new FrameLayout(this);
        layout.addView(gameView);
        layout.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(layout);
        if (state != null) {
            // Runs after setContentView, with keys matching onSaveInstanceState; playerDeltaY was
            // stored as a double and is narrowed back to float.
            gameView.restoreState(state.getByte("gameState"), state.getIntegerArrayList("data"),
                    (float) state.getDouble("playerDeltaY"), state.getByte("playerState"),
                    state.getFloat("playerX"), state.getFloat("playerY"), state.getBoolean("playerDizzy"),
                    state.getBoolean("mapFinish"), state.getFloat("mapSpeed"));
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // getDataForBundle() pauses a game in play, so gameState is read after it.
        state.putIntegerArrayList("data", gameView.getDataForBundle());
        state.putByte("gameState", gameView.gameState);
        state.putDouble("playerDeltaY", gameView.getPlayerDeltaYforBundle());
        state.putByte("playerState", gameView.getPlayerStateforBundle());
        state.putFloat("playerX", gameView.getPlayerXforBundle());
        state.putFloat("playerY", gameView.getPlayerYforBundle());
        state.putBoolean("playerDizzy", gameView.getPlayerDizzyforBundle());
        state.putBoolean("mapFinish", gameView.getMapFinishforBundle());
        state.putFloat("mapSpeed", gameView.getMapSpeedforBundle());
    }

    @Override
    public void onBackPressed() {
        gameView.handleBack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.pauseGame();
    }

    @Override
    public void showBanner() {
        // runOnUiThread runs the change at once on the UI thread and otherwise posts it, so a call
        // from the loop thread never touches the banner directly.
        runOnUiThread(() -> banner.setVisibility(View.VISIBLE));
    }

    @Override
    public void hideBanner() {
        runOnUiThread(() -> banner.setVisibility(View.GONE));
    }

    @Override
    public void showInterstitial() {
        runOnUiThread(interstitial::show);
    }
}
