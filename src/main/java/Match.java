import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Match {

	// Single instance of current level
	public static Match instance;

	// Game state
	public boolean loaded;
	public int phase;
	public SpriteSheet animation;
	public String[] animationPaths = { null, "/ring_toss.ani" };
	public LevelItem activeToss;

	// Score handling
	private int mode;
	public boolean[] usedTypes;
	public CountdownTimer modeTimer;
	public Vector popups;
	public int multiplier;
	public int[] gameTotal;
	public int[] score;
	public CountdownTimer roundTimer;
	public int timeLeft;

	// Level management
	public LevelData levelList;
	public Stage stage;
	public Actor thrower;

	public Match() {
		// Set first because the Thrower built later reaches this match through instance.
		instance = this;
		// Indexed by decoded display tile type, so types must be 0 to 7.
		usedTypes = new boolean[8];
		mode = -1;

		popups = new Vector();
		multiplier = 1;
		gameTotal = ScorePopup.newPoint();
		score  = ScorePopup.newPoint();

		roundTimer = new CountdownTimer();
		modeTimer = new CountdownTimer();

		levelList = GameScreen.instance.player;
	}

	/**
	 * Loading is spread across calls. phase rises by 2 from 0, so only the even cases fire: level
	 * data at 10, animation at 30, scene at 50 (which needs the animation for its sprites), and
	 * round start at 70. Returns true from the 52nd call on.
	 */
	public final boolean step() {
		switch(phase){
			case 10: if(!loaded) { levelList.loadLevel(1); } break;
			case 30: if(!loaded) { loadAnimation(1); } break;
			case 50: if(!loaded) { loadScene(1); } break;
			case 70: loaded = true; beginLevel(); break;
		}

		phase += 2;

		if(phase >= 104)
			return true;

		return false;
	}

	private void loadScene(int levelNumber) {
		levelList.currentIndex = 0;
		ScorePopup.setPoint(gameTotal, 0);

		switch(levelNumber) {
			case 1: {
				stage = new ObjectScene();
				thrower = new Thrower(stage);
				break;
			}
		}
	}

	// Disposes all heavy resources.
	public final void dispose() {
		if(stage != null) {
			stage.dispose();
			stage = null;
		}
		thrower = null;
		if(animation != null) {
			animation.unload();
			animation = null;
			System.gc();
		}
		loaded = false;
	}


	////////////////////////////////////////////////////////////////
	// Update
	////////////////////////////////////////////////////////////////

	private void beginLevel() {
		stage.onExit();
		stage.reset();
		clearPopups();

		// The ball count comes from levelList.ballCounts for the current level index.
		thrower.ballsLeft = levelList.ballCounts[levelList.currentIndex];
		roundTimer.reset(levelList.roundSeconds[levelList.currentIndex]);
		// timeLeft drops one per frame once the round is over. isTimeUp is true only at exactly 0,
		// so it must be polled every frame. secondsToFrames(1) gives 10 here.
		timeLeft = GameCanvas.secondsToFrames(1);
		resetRound();
		thrower.reset();
	}

	// Updates game state if no result.
	public final void update() {
		updateRound();
	}


	////////////////////////////////////////////////////////////////
	// Paint
	////////////////////////////////////////////////////////////////

	public final void paint(Graphics g) {

		int x = 0;
		int y = 0;
		g.translate(x, y);
		drawHud(g);
		g.translate(-x, -y);

		GameCanvas.setClip(g);
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.screenWidth, 0);
	}

	private void updateRound() {
		if(isRoundOver()){
			timeLeft--;
		} else {
			thrower.update();
			stage.tick();
			updatePopups();
			// The round timer is not ticked during modes 3 and 4.
			if(!isMode(3) && !isMode(4)) {
				roundTimer.tick();
			}
			updateMode();
		}
		// Runs even after the round ends so the shown score keeps catching up.
		ScorePopup.countUp(score);
	}

	private void drawHud(Graphics g) {

		stage.render(g);
		drawPopups(g);


	//
	// Score
	//
		String contents = score[1] + "";
		int lineY = 0;
		int lineX = 0;
		Balloon.drawText(g, contents, lineX, lineY);


	//	
	// Message
	//
		g.setColor(0x000000);
		g.drawString(roundTimer.toString(), GameCanvas.screenWidth, 0, 
				Graphics.RIGHT | Graphics.TOP);


	//
	// Bonus Screen
	//
		if(!isRoundOver() && mode != -1) {
			// Flash the bonus text
			int blink = GameCanvas.frameCount % 16;
	
			// Visible for 10 of every 16 frames, a 1.6 second cycle at 10 fps.
			if(blink < 10) {
				String[] bonusContents = levelList.getBonusText(mode);
				if(bonusContents != null) {
					for(int i = 0; i < bonusContents.length; ++i) {
						Balloon.drawTextCentered(g, bonusContents[i], lineY + i * Balloon.getLineHeight() - 
							Balloon.getLineHeight() / 2 + 10);
					}
				}
			}
		}

	//
	// Messages
	//

		if(isRoundOver()) {
			// Explain round ending
			String text;
			// The text depends on whether the round ended by the round timer expiring or by the
			// tosses settling.
			if(roundTimer.isExpired()) {
				text = StringTable.getString(35);
			} else {
				text = StringTable.getString(43);
			}
			Balloon.drawTextCentered(g, text, GameCanvas.screenHeight / 2);
		}
	}


	private void loadAnimation(int levelNumber) {
		animation = GameCanvas.loadAnimation(animationPaths[levelNumber]);
	}

	public final AnimationPlayer newSprite(int animationType) {
		return new AnimationPlayer(animation, animationType);
	}


	////////////////////////////////////////////////////////////////
	// Actors
	////////////////////////////////////////////////////////////////

	private void resetRound() {
		for(int i = 0; i < usedTypes.length; ++i)
			usedTypes[i] = false;
		activeToss = null;
		mode = -1;
		multiplier = 1;
	}

	// Whether a tile type may be thrown now.
	public final boolean canThrow(int displayTileType){
		// A type is throwable if it is the current display type or its level state is 2.
		if(!(displayTileType == levelList.getDisplayType() ||
				levelList.getLevelState(displayTileType) == 2))
			return false;

		// Ground tile types are used once.
		if(TileCodes.isGroundTile(displayTileType)){
			if(usedTypes[displayTileType])
				return false;

			// Cant use another ground tile type.
			if(mode !=-1 || activeToss != null)
				return false;
		}

		return true;
	}

	public final void setActiveToss(LevelItem tossed) {

		// decode must yield 0 to 7 to index usedTypes.
		int displayType = TileCodes.decode(tossed.currentValue());
		usedTypes[displayType] = true;
		if(TileCodes.isGroundTile(displayType))
			activeToss = tossed;
	}

	private boolean isMode(int bonusMode) {
		if(mode == bonusMode)
			return true;
		else
			return false;
	}

	private void setMode(int i) {
		// Mode 5 is ignored entirely, with no mode change and no timer reset.
		if(i == 5)
			return;

		// A new mode replaces the current one, which first ends as if its time ran out.
		modeTimer.reset(0);
		updateMode();
		mode = i;
		switch(mode) {
			case 0: multiplier = 2; break;
			case 1: multiplier = 3; break;
			case 2: multiplier = 5; break;
			case 3: case 4: roundTimer.pause(); break;
		}
		// Mode 4 runs 25 timer units, others 15.
		modeTimer.reset(i == 4 ? 25 : 15);
	}

	private void updateMode() {
		// The timer ticks every frame even with no mode. On expiry the mode's effect is undone.
		modeTimer.tick();
		if(mode != -1 && modeTimer.isExpired()) {
			switch(mode) {
				case 0: case 1: case 2: multiplier = 1; break;
				case 3: case 4: roundTimer.resume(); break;
			}
			mode = -1;
		}
	}


	////////////////////////////////////////////////////////////////
	// Scoring
	////////////////////////////////////////////////////////////////

	private void clearPopups() {
		popups.removeAllElements();
		ScorePopup.setPoint(score, 0);
	}

	public final void addPopup(int itemId, int x, int y){
		ScorePopup popup = new ScorePopup(itemId, x, y);
		popups.addElement(popup);
		// scoreOf uses the multiplier at the moment of adding. Zero-score items start a mode
		// instead of scoring.
		int ret = ScorePopup.scoreOf(itemId);
		if(ret == 0) {
			int special = TileCodes.decodeOffset(itemId);
			setMode(special);
		} else {
			score[0] += ScorePopup.scoreOf(popup.itemId);
		}
	}

	private void updatePopups(){
		for(int i = 0; i < popups.size(); ++i){
			ScorePopup popup = (ScorePopup)popups.elementAt(i);
			if(popup.alive){
				popup.animate();
			} else {
				popups.removeElement(popup);
				// The next popup has shifted into slot i.
				--i;
			}
		}
	}

	private void drawPopups(Graphics g) {
		GameCanvas.setClip(g);
		for(int i = 0; i < popups.size(); ++i){
			ScorePopup popup = (ScorePopup)popups.elementAt(i);
			popup.draw(g);
		}
	}

	// Determines whether update or modal.
	private boolean isRoundOver() {
		// Over when the round timer expires, or when no balls remain, the event queue is empty
		// and no object is active.
		if(roundTimer.isExpired()||
		   (isTossSettled() && !ObjectScene.instance.anyActive())){
			return true;
		}
		return false;
	}

	private boolean isTossSettled() {
		if(thrower.isOutOfBalls() &&
				stage.isEventQueueEmpty()) {
			return true;
		}
		return false;
	}

	// Determines whether player reached target.
	public final boolean isGoalReached(){
		// Uses score[0], the real score, not the shown one. Both the score and the hit percentage
		// targets must be met.
		if(score[0] < levelList.targetScores[levelList.currentIndex] ||
		stage.getHitPercent() < levelList.accuracyTargets[levelList.currentIndex])
			return false;

		return true;
	}

	public final boolean isTimeUp() {
		if(timeLeft == 0)
			return true;
		return false;
	}


	////////////////////////////////////////////////////////////////
	// Collision
	////////////////////////////////////////////////////////////////

	public static boolean overlaps(int[] box1, int[] box2) {
		// Boxes are {x, y, width, height}. Touching edges count as overlapping.
		boolean overlap = true;
		overlap = overlap && box1[0] <= box2[0] + box2[2];
		overlap = overlap && box1[0] + box1[2] >= box2[0];
		overlap = overlap && box1[1] <= box2[1] + box2[3];
		overlap = overlap && box1[1] + box1[3] >= box2[1];
		return overlap;
	}


	////////////////////////////////////////////////////////////////
	// Pause
	////////////////////////////////////////////////////////////////
	
	public final void pause()
	{
		if(roundTimer != null)
		roundTimer.beginPause();

		if(modeTimer != null)
		modeTimer.beginPause();
	}

	public final void resume()
	{
		if(roundTimer != null)
		roundTimer.endPause();

		if(modeTimer != null)
		modeTimer.endPause();
	}


}
