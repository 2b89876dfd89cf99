package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet {

	public static GameMIDlet app;
	
	public static ax game;
	
	public GameMIDlet(ax game) {
		// Statics are set before setCurrent so lifecycle callbacks reach this instance and game.
		app = this;
		GameMIDlet.game = game;		
		Display.getDisplay(this).setCurrent(GameMIDlet.game);
	}

	protected void destroyApp(boolean unconditional) {
		game.c(true);
	}

	protected void pauseApp() {
		game.R();
	}

	protected void startApp() {
		ax current = GameMIDlet.game;
		// Locking on x_2 keeps a second startApp from starting a duplicate thread.
		synchronized (current.x_2) {
			// Start the game thread on first launch, otherwise resume
			if (current.w_2 == null && current.v) {
				current.bo = 0;
				current.w_2 = new Thread(current);
				current.w_2.start();
			} else {
				current.Q();
			}
		}
	}

	
}
