/*
 * Connects one shared GameScreen to the display and maps the MIDlet lifecycle onto it. startApp
 * starts the screen's game thread on first launch and calls onShow on later starts, pauseApp
 * pauses the screen, and destroyApp finishes its session.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {
    static public BaseMidlet instance;
    static public GameScreen canvas;

    protected void destroyApp(boolean unconditional) {
        canvas.finishSession(true);
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void startApp() {
        // Holding pauseLock stops other code that locks it from interleaving with this thread
        // start or resume.
        synchronized (canvas.pauseLock) {
            // start the game thread on first launch, otherwise resume
            if (canvas.gameThread == null && canvas.running) {
                canvas.pauseState = 0;
                canvas.gameThread = new Thread(canvas);
                canvas.gameThread.start();
            } else
                canvas.onShow();
        }
    }

    public BaseMidlet(GameScreen canvas) {
        instance = this;
        BaseMidlet.canvas = canvas;
        Display.getDisplay(this).setCurrent(canvas);
    }
}
