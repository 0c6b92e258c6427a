/*
 * Actor keeps an actor's position, target, ball count and a fixed-size buffer of path points.
 * moveTowards fills that buffer with six evenly spaced points from the current position toward a
 * destination. update advances a frame counter, and paint draws the remaining ball count in the
 * bottom-left corner.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

	public Stage stage;

	public int frame;				// Frame timer
	
	public int[] position = VecMath.newVector();
	public int[] target = VecMath.newVector();				
	
	public int ballsLeft;

	public int maxPath = 200;
	/**
	 * The buffer holds maxPath points. Each moveTowards call adds six, so callers must clearPath
	 * before the buffer fills.
	 */
	public int[][] path = new int[maxPath][2];
	public int pathLength = 0;


	public Actor(Stage stage) {
		this.stage = stage;
	}

	public void reset() { }


	public final boolean isOutOfBalls() {
		if (ballsLeft == 0)
			return true;
		return false;
	}


	public void update() {
		// Update frame timer
		if(++frame == 1024) {
			frame = 0;
		}
	}

	public void paint(Graphics g) {
		drawStatus(g);
	}

	// Displays the number of balls left.
	public final void drawStatus(Graphics g) {
		if (ballsLeft < 1000){
			String contents = "S:" + ballsLeft;
			int lineHeight = Balloon.getLineHeight();
			int x = 0;
			int y = GameCanvas.screenHeight - lineHeight - 1;
			Balloon.drawText(g, contents, x, y);
		}

	}

	// Adds a point to the path.
	public final void addPathPoint(int[] p) {
		VecMath.assign(path[pathLength], p);
		pathLength += 1;
	}

	public final void clearPath() {
		pathLength = 0;
	}

	// Linear pathfinding to destination.
	public final void moveTowards(int[] destination) {				
		int[] origin = VecMath.cloneVector(position);

		int deltaX = destination[0] - origin[0];
		int deltaY = destination[1] - origin[1];

		// Integer division truncates each step, so a delta of 23 gives a step of 4, and five steps
		// stop at 20, 3 short of the destination.
		int dx = deltaX / 5;
		int dy = deltaY / 5;

		addPathPoint(origin);
		
		for(int i = 0; i < 5; ++i) {
			origin[0] = origin[0] + dx;
			origin[1] = origin[1] + dy;
			addPathPoint(origin);
		}
	}
}
