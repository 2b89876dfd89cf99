package unnamed;

/**
 * Opens the game catalogue named by the JAD property UNITYGAMECATALOGURL ("more games" menu).
 */
public final class WorkerThread extends Thread {

	private final GameScreen screen;

	public WorkerThread(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
		boolean mustExit = false;
		try {
			// platformRequest may block until the platform takes the request, so it runs here
			// and not on the game thread.
			mustExit = GameMIDlet.app.platformRequest(GameMIDlet.app.getAppProperty("UNITYGAMECATALOGURL"));
		} catch (Exception e) {
		}
		// true means the platform opens the URL only after the MIDlet has exited; ending the
		// session lets the game loop finish and call notifyDestroyed.
		if (mustExit) {
			screen.finishSession(false);
		}
	}
}
