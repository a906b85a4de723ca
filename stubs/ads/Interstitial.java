// Stand-in for an ad network's full-screen interstitial: the code names no network, so this one
// shows nothing and only counts the times it was asked to show.
package ads;

public final class Interstitial {
    public int shown = 0;

    public void show() {
        shown++;
    }
}
