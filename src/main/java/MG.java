/*
 * Runs the game as a MIDlet: the constructor builds the GameCore canvas and starts it on its own
 * thread, startApp makes it current, pauseApp calls its pause, and destroyApp clears the display
 * and sets GameCore.running false.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MG extends MIDlet {
	public Display display;
	public static Thread thread;
	private static GameCore gameLoop = null;

	public MG() {
		try {
			display = Display.getDisplay(this);			
			gameLoop = new GameCore(this);
		} catch (Exception exception) {
		}

		// The loop starts here, before startApp shows the canvas.
		thread = new Thread(gameLoop);
		thread.start();
	}

	public final void destroyApp(boolean b) throws MIDletStateChangeException {
		Display display = Display.getDisplay(this);
		display.setCurrent(null);
		GameCore.running = false;
		notifyDestroyed();
	}

	public final void pauseApp() {
		if (gameLoop != null)
			gameLoop.pause();
		notifyPaused();
	}

	public final void startApp() throws MIDletStateChangeException {
		try {
			display.setCurrent(gameLoop);
		} catch (Exception exception) {
			System.out.println(exception);
		}
	}
}
