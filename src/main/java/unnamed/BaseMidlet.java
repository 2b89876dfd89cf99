package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {
    static public BaseMidlet instance;
    static public aw canvas;

    protected void destroyApp(boolean cond) {
        canvas.c(true);
    }

    protected void pauseApp() {
        canvas.R();
    }

    protected void startApp() {
        // Checking and creating the thread under one lock stops concurrent startApp calls from
        // starting two threads.
        synchronized (canvas.B) {
            // start the game thread on first launch, otherwise resume
            if (canvas.A == null && canvas.z) {
                canvas.D = 0;
                canvas.A = new Thread(canvas);
                canvas.A.start();
            } else
                canvas.Q();
        }
    }

    public BaseMidlet(aw canvas) {
        // Each construction overwrites both statics, so they refer to the last midlet built.
        instance = this;
        BaseMidlet.canvas = canvas;
        Display.getDisplay(this).setCurrent(canvas);
    }
}
