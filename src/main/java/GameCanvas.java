import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static String version = "1.0.9";
	public static boolean initialized = true;

	public static int screenWidth = 128;
	public static int screenHeight = 128;

	public static int frameDelay = 100;
	/**
	 * 1000 / 100 gives 10 frames per second.
	 */
	public static int fps = 1000 / frameDelay;

	public static GameCanvas instance;

	public MIDlet midlet;

	public boolean paused, stopRequested;

	public GameScreen screens;
	public static int frameCount;

	public long frameStartTime;

	public GameCanvas(MIDlet midlet) {
		super();

		this.midlet = midlet;
		instance = this;
		init();
		// Started after init so screens exists before the first update.
		new Thread(this).start();
	}

	// Initializes the screens.
	private void init() {
		version = "1.0.9";
		initialized = false;
		screens = new GameScreen();
	}


	////////////////////////////////////////////////////////////////
	// Update / Input
	////////////////////////////////////////////////////////////////

	private void update() {
		if(paused) {
			// While paused, each frame goes to showPauseMenu instead of updateState.
			screens.showPauseMenu();
		} else {
			screens.updateState();
		}
	}

	public final void paint(Graphics g) {
		if(paused) {
			GameScreen.drawBackground(g);
			screens.renderPopup(g);
		} else {
			screens.render(g);
		}
	}


	////////////////////////////////////////////////////////////////
	// Runnable
	////////////////////////////////////////////////////////////////

	// Main thread.
	public final void run() {
		int maxFrames = Integer.MAX_VALUE;
		while(!stopRequested){
			// Setup update timer.
			frameStartTime = System.currentTimeMillis();
			synchronized (this) { update(); }
			this.repaint();
			// serviceRepaints blocks until paint returns, so updating and painting never overlap
			// within the loop.
			this.serviceRepaints();

			// Check frame count.
			frameCount++;
			// Wrapping before overflow keeps frameCount non-negative, so frameCount % 16 stays 0
			// to 15.
			if(frameCount >= maxFrames) {
				frameCount = 0;
			}

			// Sleep for the rest of the frame.
			long frameDuration = System.currentTimeMillis() - frameStartTime;
			// Frames that take longer than frameDelay run late, and no time is made up.
			if(frameDuration < frameDelay){
				try {
					Thread.sleep(frameDelay - frameDuration);
				} catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
		// Reached only after stop sets stopRequested.
		midlet.notifyDestroyed();
	}


	////////////////////////////////////////////////////////////////
	// Input
	////////////////////////////////////////////////////////////////

	public static int keyState = 0;

	public final void keyPressed(int keyCode) {
		// These five codes replace keyState outright, while direction and fire bits accumulate
		// with OR.
		if(keyCode == -6) {
			keyState = 0x400;
		} else if(keyCode == -7) {
			keyState = 0x800;
		} else if(keyCode == '*') {
			keyState = 0x1000;
		} else if(keyCode == '#') {
			keyState = 0x2000;
		} else if(keyCode == '0') {
			keyState = 0x4000;
		} else {
			int action = this.getGameAction(keyCode);

			if(action == Canvas.UP)
				keyState |= 0x01;
			if(action == Canvas.DOWN)
				keyState |= 0x02; 
			if(action == Canvas.LEFT)
				keyState |= 0x04;
			if(action == Canvas.RIGHT)
				keyState |= 0x08;
			if(action == Canvas.FIRE)
				keyState |= 0x100;
		}

		if(screens != null) {
			// Runs on the event thread on every press, outside the frame loop, taking turns with the
			// frame's update so that neither sees a state change half done.
			synchronized (this) { screens.update(); }
		}
	}

	public final void keyReleased(int keyCode) {
		// Releasing any key clears every held bit.
		keyState = 0;
	}


	private static int getKeyState() {
		return keyState;
	}

	public static boolean isKeyDown(int keyType) {
		return (getKeyState() & keyType) != 0;
	}

	public static boolean anyKeyDown() {
		return getKeyState() != 0;
	}

	public static boolean isActionDown() {
		// True for fire or the 0x400 key.
		return (keyState & 0x100) != 0 ||
				(keyState & 0x400) != 0;
	}

	public static void clearKeys() {
		keyState = 0;
	}


	////////////////////////////////////////////////////////////////
	// System
	////////////////////////////////////////////////////////////////
 
 	public final void hideNotify() {
 		// Pauses only when the screen state is 30.
 		if(screens != null && screens.state == 30) {
			paused = true;
		}
 	}

 	public final void showNotify()
 	{
 	}

	public final void resume() {
		paused = false;
	}

	public final void stop() {
		stopRequested = true;
	}


	////////////////////////////////////////////////////////////////
	// Resources
	////////////////////////////////////////////////////////////////
 
	public static String dataPath = "/data";
	public static String animationPath = "/animation";

	public static DataInputStream openResource(String filename) {
		// The game's own class supplies the lookup, since String's class sits in a module of its own
		// on newer hosts and finds none of the game's files. Names resolve under /data.
		return new DataInputStream(GameCanvas.class.getResourceAsStream(dataPath + filename));
	}

	public static SpriteSheet loadAnimation(String filename) {
		return new SpriteSheet(animationPath + filename);
	}

	public static void setClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static int secondsToFrames(int seconds) {
		// seconds * 1000 / frameDelay, so 1 gives 10.
		return seconds * 1000 / frameDelay;
	}
}
