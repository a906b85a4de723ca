package com.zaldenia.runrun;

/**
 * The ads that GameView asks its host for. GameView calls these from its loop thread as well as
 * from the UI thread.
 */
public interface AdController {
    /**
     * Implementations are called from any thread, so they must post view changes themselves.
     */
    void showBanner();

    void hideBanner();

    void showInterstitial();
}
