/*
 * Thrower runs the player's aim-and-throw cycle each frame. While fire is up, the aim vector
 * swings back and forth and power stays at its minimum. Holding fire charges power, which bounces
 * between its limits. Releasing fire throws a Mover along the current path. Every frame the target
 * is recomputed at power distance along the aim, and the inherited path is rebuilt toward it.
 * paint draws the base, a short aim line, a clipped power bar and the target marker.
 */
import javax.microedition.lcdui.Graphics;

public final class Thrower extends Actor {

	//
	// Art
	//

	public AnimationPlayer ringSprite;
	public AnimationPlayer powerSprite;
	public AnimationPlayer baseSprite;

	//
	// State
	//

	// Aim direction
	public int[] defaultAim = VecMath.makeVector(Fixed.toFixed(0), Fixed.toFixed(-40));
	public int[] aim = VecMath.cloneVector(defaultAim);

	public int swingAngle = 0;
	public int swingSpeed = -4;

	public int minPower;
	public int power;
	public static final int maxPower = Fixed.toFixed(Stage.SCREEN_HEIGHT + 20);
	public int powerStep;

	public boolean charging;

	public Thrower(Stage stage) {
		super(stage);
		minPower = Fixed.toFixed(30);
		power = minPower;
		powerStep = Fixed.toFixed(5);

		VecMath.setVector(position, Fixed.toFixed(Stage.SCREEN_WIDTH / 2), 
				Fixed.toFixed(Stage.SCREEN_HEIGHT));

		loadSprites();
	}

	private void loadSprites() {
		Match level = Match.instance;
		ringSprite = level.newSprite(24);
		baseSprite = level.newSprite(26);
		powerSprite = level.newSprite(25);
	}

	// Per frame:
	//		1. handle input
	//		2. update aim motion or power
	//		3. plan the path

	public final void update() {
		// Charging begins only when the stage has no pending events, so a new throw waits for
		// earlier events to finish. Releasing fire while charging leads to throwBall.
		if(GameCanvas.isKeyDown(0x100) && Match.instance.stage.events.isEmpty()) {
			if(!charging) {
				startCharge();
			} else {
				chargePower();
			}
		} else if(charging) {
			throwBall();
		} else {
			swing();
			power = minPower;
		}

		// The path is cleared and refilled every frame, so it always holds exactly six points when
		// throwBall hands it on.
		VecMath.assign(target, pointAlongAim(power));
		clearPath();
		moveTowards(target);
	}

	public final void paint(Graphics g) {
		GameCanvas.setClip(g);

		int ringX = Stage.SCREEN_WIDTH / 2;
		int ringY = Stage.SCREEN_HEIGHT - 13;

		int launchX = Fixed.toInt(position[0]);
		int launchY = Fixed.toInt(position[1]);

		baseSprite.draw(g, ringX, ringY);

		int[] lineEnd = VecMath.fromFixed(pointAlongAim(Fixed.toFixed(10)));

		g.setColor(0xffff00);
		g.drawLine(launchX, launchY, lineEnd[0], lineEnd[1]);

		ringSprite.draw(g, ringX, ringY);
		if(Fixed.toInt(power) > 0) {
			// The bar is 0 wide at minPower and grows to 95 pixels as power approaches maxPower.
			int powerWidth = 95 * Fixed.toInt(power - minPower) / Fixed.toInt(maxPower);
			g.setClip(ringX - 20 - powerWidth, ringY, powerWidth, 20);
			powerSprite.draw(g, ringX, ringY);
		}

		GameCanvas.setClip(g);
		drawTarget(g);
		drawStatus(g);
	}

	private void swing() {
		swingAngle += swingSpeed;
		VecMath.rotateBy(aim, swingSpeed);
		// Steps of 4 from 0 pass exactly through 0 and turn at ±48, the first multiple of 4 at or
		// past 45. At each center crossing the aim snaps back to the exact default vector.
		if(swingAngle == 0) {
			VecMath.assign(aim, defaultAim);
		}
		if(Math.abs(swingAngle) >= 45) {
			swingSpeed *= -1;
		}
	}

	private void chargePower() {
		power += powerStep;

		if(power > maxPower) {
			power = maxPower;
		}

		if(power < minPower) {
			power = minPower;
		}

		// Reversing the step at either limit makes power oscillate while the key is held.
		if(power <= minPower || power >= maxPower) {
			powerStep *= -1;
		}
	}

	private void startCharge() {
		charging = true;
	}

	private void throwBall() {
		charging = false;
		ballsLeft--;

		// The ball gets this actor's path array and length; update clears and refills that array
		// on the next frame.
		Mover ball = new Mover(Mover.MODE_WAIT, path, pathLength);
		stage.addEvent(ball);
	}

	// Returns a vector distance units along aim from the thrower's position.
	private int[] pointAlongAim(int distance) {
		int[] result = VecMath.newVector();
		int aimLength = VecMath.lengthOf(aim);

		// This computes distance × aim / |aim|. With the default aim (0, -40) and distance 10, the
		// result is position plus (0, -10).
		result[0]= position[0] + Fixed.div(Fixed.mul(distance, aim[0]), aimLength);
		result[1]= position[1] + Fixed.div(Fixed.mul(distance, aim[1]), aimLength);

		return result;
	}

	private void drawTarget(Graphics g) {
		GameCanvas.setClip(g);
		g.fillArc(Fixed.toInt(target[0]) - 2, Fixed.toInt(target[1]) - 2, 4, 4, 0, 360);
		g.drawArc(Fixed.toInt(target[0]) - Mover.getBoxWidth() / 2, 
				Fixed.toInt(target[1]) - Mover.getBoxHeight() / 2, Mover.getBoxWidth(), 
				Mover.getBoxHeight(), 0, 360);
	}

	public final void reset() {
		// Reset aim
		swingAngle = 0;
		VecMath.assign(aim, defaultAim);
		// After reset, the swing starts toward negative angles and power starts by rising.
		if(swingSpeed > 0) {
			swingSpeed *= -1;
		}

		// reset power
		power = minPower;
		if(powerStep < 0) {
			powerStep *= -1;
		}
		charging = false;

		// reset target;
		VecMath.setVector(target, -Fixed.toFixed(100), -Fixed.toFixed(100));

		clearPath();
	}
}
