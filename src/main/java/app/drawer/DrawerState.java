/*
 * A single playing flag, false until DrawerCallback or another caller sets it.
 */
package app.drawer;

/**
 * What the screens with the navigation drawer know of the app's audio: whether its player plays.
 */
public class DrawerState {
    private boolean playing;

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
