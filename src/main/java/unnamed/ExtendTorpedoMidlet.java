/*
 * Puts an advert screen in front of WMC's startup. startApp shows the advert while it reports a
 * start screen and remembers the app's own displayable. startOriginApp later runs the base start
 * if needed and switches back to that remembered displayable.
 */
package unnamed;

import com.ixtatec.wmc.WMC;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends WMC {
    AdvertTorpedoLi advert = AdvertTorpedoLi.Instance(this);
    /**
     * Captured when the object is built. It is null if nothing is shown yet, and startApp or
     * startOriginApp fill it in later.
     */
    Displayable originCanvas = Display.getDisplay(this).getCurrent();

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void startApp() {
        Displayable currentDisplayable = Display.getDisplay(this).getCurrent();
        // When the advert itself was recorded as the first screen, the base start runs directly.
        if (this.originCanvas == advert) {
            super.startApp();
            return;
        } else {
            if (currentDisplayable != null && this.originCanvas == null) {
                this.originCanvas = currentDisplayable;
            }
            if (this.advert.isStartScreen()) {
                Display.getDisplay(this).setCurrent(this.advert);
                return;
            } else {
                super.startApp();
            }
        }
    }

    public void startOriginApp() {
        if (this.originCanvas == null) {
            super.startApp();
            this.originCanvas = Display.getDisplay(this).getCurrent();
            // wait until the game has replaced the advert screen with its own
            while (this.originCanvas == advert) {
                this.originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        Display.getDisplay(this).setCurrent(this.originCanvas);

        // Runs the base start again when setCurrent did not bring the remembered screen into view.
        if (!this.originCanvas.isShown())
            super.startApp();
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
