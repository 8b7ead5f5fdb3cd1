/*
 * Shows one game canvas on the phone's display and runs its thread: starting the app sets the
 * canvas current and starts the thread, and destroying it saves progress, stops the thread and
 * reports the end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static Display display;
    private static GameCanvas screen;

    static { System.gc(); }

    public GameMidlet() {
        display = Display.getDisplay(this);
        screen = new GameCanvas(this);
    }

    public void startApp() {
        display.setCurrent(screen);
        startGame();
    }

    public void startGame() {
        screen.startThread();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        GameCanvas.saveProgress();
        screen.stopThread();
        notifyDestroyed();
    }
}
