import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one GameState, shown full screen, with its loop thread.
 */
public class GameMidlet extends MIDlet {
    private GameState gameState;

    protected void startApp() {
        // startApp runs again after a pause, so the game and its loop thread are created only
        // once.
        if (gameState == null) {
            gameState = new GameState();
            Display.getDisplay(this).setCurrent(gameState);
            new Thread(gameState).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
