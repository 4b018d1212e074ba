/*
 * Passes a player's playing changes straight to the shared DrawerState it was made with.
 */
package app.drawer;

/**
 * Told by an audio player when it starts or stops playing; keeps it in the drawer state.
 */
public class DrawerCallback {
    private final DrawerState state;

    public DrawerCallback(DrawerState state) {
        this.state = state;
    }

    public void onPlayingChanged(boolean playing) {
        state.setPlaying(playing);
    }
}
