import javax.microedition.lcdui.Graphics;

// This class tracks a temporary display of a score.
public final class ScorePopup {

	public int itemId;
	public boolean alive;

	public int x, y;
	public int rise;

	public ScorePopup(int itemId, int x, int y) {
		this.itemId = itemId;
		this.x = x;
		this.y = y;
		alive = true;
	}

	// Marks the score dead after the animation timer completes.
	public final void animate(){
		// rise goes 0, 2, ..., 12 over six calls, and the seventh call marks the popup dead.
		if(rise > 10) {
			alive = false;
		} else {
			rise += 2;
		}
	}

	public final void draw(Graphics g) {
		// Check if a bonus round
		if(ScorePopup.scoreOf(itemId) == 0) {
			int special = TileCodes.decode(itemId);
			String[] contents = levelData().getBonusText(special);

			if(contents != null) {
				for(int i = 0; i < contents.length; ++i) {
					// Lines stack downward with the first centred on y, and all are lifted by
					// rise.
					int lineY = y - Balloon.getLineHeight() / 2 + i * Balloon.getLineHeight();
					lineY -= rise;
					int lineX = x - Balloon.measureText(contents[i]) / 2;
					Balloon.drawText(g, contents[i], lineX, lineY);
				}
			}
		} else {
			String contents = "+" + ScorePopup.scoreOf(itemId);
			int lineY = y - Balloon.getLineHeight() / 2  - rise;
			int lineX = x - Balloon.measureText(contents) / 2;
			Balloon.drawText(g, contents, lineX, lineY);
		}
	}

	// Converts a tile type to its score value; zero marks a bonus.
	public static int scoreOf(int tileType) {
		int displayType = -1;
		if(TileCodes.isMarker(tileType)) {
			int realType = TileCodes.decode(tileType);
			if(TileCodes.isSpecialTile(realType))
				displayType = TileCodes.specialSpriteIndex(realType);
		} else {
			displayType = tileType;
		}

		int points = (displayType + 1) * (Match.instance.multiplier * 100);
		return points;
	}

	private static LevelData levelData() {
		return Match.instance.levelList;
	}

	public static int[] newPoint() {
		return new int[2];
	}

	public static void setPoint(int[] point, int value) {
		point[0] = value;
		point[1] = value;
	}

	// Steps point[1] up by 55, capped at point[0].
	public static void countUp(int[] point) {
		// point[1] is the shown score chasing point[0]. From 0 toward 200 it shows 55, 110, 165,
		// 200, and it drops at once if above.
		point[1] = stepToward(point[1], point[0]);
	}

	private static int stepToward(int x, int y) {
		return stepTowardBy(x, y, 55);
	}

	private static int stepTowardBy(int x, int y, int offset) {
		int result = x + offset;
		if(result > y)
			result = y;
		return result;
	}
}
