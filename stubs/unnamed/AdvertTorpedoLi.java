/*
 * Stand-in for the advert SDK class that ExtendTorpedoMidlet shows before the game
 * (ad services are not rebuilt). It only draws a notice in the advert's place: no
 * network, no ad content. Any key hands back to the game.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas {

    private static AdvertTorpedoLi instance;
    private static MIDlet midlet;

    public static AdvertTorpedoLi Instance(MIDlet m) {
        if (instance == null || midlet != m) {
            instance = new AdvertTorpedoLi();
            midlet = m;
            awaitDisplay(m);
        }
        return instance;
    }

    /*
     * Display.setCurrent takes effect later, on the event thread. The MIDlet reads
     * getCurrent() right after this call to remember the game screen; waiting for the
     * queued setCurrent(game) first makes it see the game and not null. With null,
     * startOriginApp would spin until something else replaced the advert, which
     * nothing does: on this key thread that hangs all input, on another thread the
     * advert stays up for good. The wait has no time bound, since a slow start could
     * outlast any bound: each MIDlet's Display has an event thread of its own, started
     * while the MIDlet is built, so the thread that builds it is never that one.
     */
    private static void awaitDisplay(MIDlet m) {
        Runnable mark = new Runnable() {
            public synchronized void run() {
                notifyAll();
            }
        };
        synchronized (mark) {
            Display.getDisplay(m).callSerially(mark);
            try {
                mark.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000000);
        g.drawString("Advert", w / 2, h / 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("press any key", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /*
     * Called on the key thread itself, not a new one: the game screen is known (see
     * awaitDisplay), so startOriginApp skips its busy-wait, queues setCurrent(game),
     * finds the game not yet shown and calls startApp, which starts the game thread.
     * From another thread that isShown() check would race the switch and could skip
     * starting the game thread.
     */
    protected void keyPressed(int keyCode) {
        ((ExtendTorpedoMidlet) midlet).startOriginApp();
    }
}
