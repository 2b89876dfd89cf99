package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet {

	public static GameMIDlet app;
	
	public static GameScreen game;
	
	public GameMIDlet(GameScreen game) {
		// Statics are set before setCurrent so lifecycle callbacks reach this instance and game.
		app = this;
		GameMIDlet.game = game;		
		Display.getDisplay(this).setCurrent(GameMIDlet.game);
	}

	protected void destroyApp(boolean unconditional) {
		game.finishSession(true);
	}

	protected void pauseApp() {
		game.pause();
	}

	protected void startApp() {
		GameScreen current = GameMIDlet.game;
		// Locking on pauseLock keeps a second startApp from starting a duplicate thread.
		synchronized (current.pauseLock) {
			// Start the game thread on first launch, otherwise resume
			if (current.gameThread == null && current.running) {
				// A hide before the first start (an advert shown in the game's place) leaves no
				// pause behind: no pending pause, no pause time and no "press 5" notice.
				current.pauseState = 0;
				current.pauseTime = -1;
				GameScreen.suspended = false;
				current.gameThread = new Thread(current);
				current.gameThread.start();
			} else {
				current.onShow();
			}
		}
	}

	
}
