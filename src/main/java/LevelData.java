/*
 * Holds one level's tile, link and object tables, the bonus table, and the player's saved
 * progress. The constructor reads the bonus table, and loadLevel(levelIndex) then fills parallel
 * arrays from three resource files whose names join levelCodes[levelIndex] with a layer suffix.
 * The per-entry getters all read at currentIndex, which callers set to pick the active entry of
 * the object file. saveGame and loadGame move totalScore, tickets, highScores, levelStates and
 * Narrative.seen through a single RMS record in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LevelData
{

	/**
	 * Only index 1 has a code, so loadLevel(1) opens /rt_object.dat, /rt_back.dat and
	 * /rt_level.dat.
	 */
	public String[] levelCodes = { null, "rt", null, null, null };

	/**
	 * Suffix 0 is read by loadTileData, suffix 1 by loadLinkData and suffix 2 by loadObjectData.
	 */
	public String[] layerSuffixes = { "object", "back", "level" };

	/**
	 * This array and the three after it are indexed by group, in the order groups appear in the
	 * tile file.
	 */
	public byte[] groupIds;

	public int[][] bounds;

	public byte[][] tileIds;

	public byte[][] tileTypes;

	public int[][][] points;

	public int[][][] collisionRects;

	public int[][][] anchors;

	/**
	 * The link-file arrays, down to waypoints, are indexed by group in link-file order.
	 */
	public int[][][] links;

	public int[] timeLimits;

	public byte[][] pathData;

	public int[][][] waypoints;

	/**
	 * Selects the object-file entry read by getTargetScore, getBallCount, getObjectSpec and the
	 * other per-entry getters.
	 */
	public int currentIndex = 0;

	public int[] targetScores;

	public byte[] accuracyTargets;

	public short[] roundSeconds;

	public byte[] nextIndexes;

	public byte[] displayTypes;

	public int[] ballCounts;

	public ObjectSpec[][] objectSpecs;

	public String[] bonusNames;

	public String[] bonusLabels;

	public String[] bonusTexts;

	public short[] bonusCosts;

	public byte[] bonusTypes;

	public byte[][] bonusParams;

	/**
	 * Has eight slots; takeNextBonus treats 0 as not yet claimed and sets 1 on claiming.
	 */
	public byte[] levelStates;

	public int totalScore;

	public int tickets;

	public int[] highScores;

	public String recordStoreName;

	public boolean loadSucceeded;

	/**
	 * The bonus table is read here, so /bonus.dat must be openable whenever a LevelData is
	 * created.
	 */
	public LevelData()
	{
		this.levelStates = new byte[8];
		this.highScores = new int[5];
		this.recordStoreName = "ToyStoryMania";
		loadBonusTable();
	}

	/**
	 * Each loader opens and closes its own file and replaces its arrays outright, so data from a
	 * previously loaded level is dropped.
	 */
	public final void loadLevel(int levelIndex)
	{
		loadTileData(levelIndex);
		loadLinkData(levelIndex);
		loadObjectData(levelIndex);
	}

	private void loadTileData(int levelIndex)
	{
		DataInputStream in = GameCanvas
				.openResource("/" + this.levelCodes[levelIndex] + "_" + this.layerSuffixes[0] + ".dat");
		// Each group record holds an id byte, four little-endian shorts of bounds, then three
		// byte-counted lists: tile ids, tile types, and x,y point pairs.
		int groupCount = DataReader.readByte(in);
		this.groupIds = new byte[groupCount];
		this.bounds = new int[groupCount][4];
		this.tileIds = new byte[groupCount][];
		this.tileTypes = new byte[groupCount][];
		this.points = new int[groupCount][][];
		for (int g = 0; g < groupCount; g++)
		{
			this.groupIds[g] = DataReader.readByte(in);
			for (int i = 0; i < 4; i++)
				this.bounds[g][i] = Fixed.toFixed(DataReader.readShortLE(in));
			int len2 = DataReader.readByte(in);
			this.tileIds[g] = new byte[len2];
			for (int j = 0; j < len2; j++)
				this.tileIds[g][j] = DataReader.readByte(in);
			len2 = DataReader.readByte(in);
			this.tileTypes[g] = new byte[len2];
			for (int k = 0; k < len2; k++)
				this.tileTypes[g][k] = DataReader.readByte(in);
			len2 = DataReader.readByte(in);
			this.points[g] = new int[len2][2];
			for (int m = 0; m < len2; m++) {
				this.points[g][m][0] = Fixed.toFixed(DataReader.readShortLE(in));
				this.points[g][m][1] = Fixed.toFixed(DataReader.readShortLE(in));
			}
		}

		DataReader.closeQuietly(in);
	}

	private void loadLinkData(int levelIndex)
	{
		DataInputStream in = GameCanvas
				.openResource("/" + this.levelCodes[levelIndex] + "_" + this.layerSuffixes[1] + ".dat");
		int groupCount = DataReader.readByte(in);
		this.collisionRects = new int[groupCount][][];
		this.anchors = new int[groupCount][][];
		this.links = new int[groupCount][][];
		this.timeLimits = new int[groupCount];
		this.pathData = new byte[groupCount][];
		this.waypoints = new int[groupCount][][];
		for (int g = 0; g < groupCount; g++)
		{
			// Each group record holds byte-counted lists of four-value rectangles, x,y anchors and
			// x,y links, then one time-limit short, a byte-counted path list and a short-counted
			// waypoint list.
			int count = DataReader.readByte(in);
			this.collisionRects[g] = new int[count][];
			for (int i = 0; i < count; i++) {
				this.collisionRects[g][i] = new int[4];
				for (int j = 0; j < 4; j++)
					this.collisionRects[g][i][j] = Fixed.toFixed(DataReader.readShortLE(in));
			}
			count = DataReader.readByte(in);
			this.anchors[g] = new int[count][2];
			for (int k = 0; k < count; k++) {
				this.anchors[g][k][0] = Fixed.toFixed(DataReader.readShortLE(in));
				this.anchors[g][k][1] = Fixed.toFixed(DataReader.readShortLE(in));
			}
			count = DataReader.readByte(in);
			this.links[g] = new int[count][2];
			for (int n = 0; n < count; n++) {
				this.links[g][n][0] = Fixed.toFixed(DataReader.readShortLE(in));
				this.links[g][n][1] = Fixed.toFixed(DataReader.readShortLE(in));
			}
			this.timeLimits[g] = Fixed.toFixed(DataReader.readShortLE(in));
			count = DataReader.readByte(in);
			this.pathData[g] = new byte[count];
			for (int i1 = 0; i1 < count; i1++)
				this.pathData[g][i1] = DataReader.readByte(in);
			// This count is a two-byte short, unlike the one-byte counts above, so a waypoint list
			// can be longer than a byte count allows.
			int count2 = DataReader.readShortLE(in);
			this.waypoints[g] = new int[count2][2];
			for (int i2 = 0; i2 < count2; i2++) {
				this.waypoints[g][i2][0] = Fixed.toFixed(DataReader.readShortLE(in));
				this.waypoints[g][i2][1] = Fixed.toFixed(DataReader.readShortLE(in));
			}
		}

		DataReader.closeQuietly(in);
	}

	public final int getTargetScore()
	{
		return this.targetScores[this.currentIndex];
	}

	public final int getAccuracyTarget()
	{
		return this.accuracyTargets[this.currentIndex];
	}

	public final short getRoundSeconds()
	{
		return this.roundSeconds[this.currentIndex];
	}

	private byte getNextIndex()
	{
		return this.nextIndexes[this.currentIndex];
	}

	/**
	 * Returns the bonus name of the entry linked from the current one only on the first claim. For
	 * example, with nextIndexes[currentIndex] at 3 and levelStates[3] at 0, the state becomes 1
	 * and bonusNames[3] is returned; a second call returns null. A link value of -1 means there is
	 * no linked entry.
	 */
	public final String takeNextBonus()
	{
		String result = null;
		byte nextIdx = getNextIndex();
		if (nextIdx != -1 && getLevelState(nextIdx) == 0)
		{
			setLevelState(nextIdx, (byte) 1);
			result = this.bonusNames[nextIdx];
		}
		return result;
	}

	public final int getBallCount()
	{
		return this.ballCounts[this.currentIndex];
	}

	/**
	 * A count of exactly 1000 counts as no limit.
	 */
	public final boolean hasBallLimit()
	{
		// A ball count under 1000 is a limit; bonus rounds carry more.
		if (getBallCount() < 1000) return true;
		
		return false;
	}

	private void loadObjectData(int levelIndex)
	{
		DataInputStream in = GameCanvas
				.openResource("/" + this.levelCodes[levelIndex] + "_" + this.layerSuffixes[2] + ".dat");
		// Each entry record holds a target score int, an accuracy byte, a round-seconds short, a
		// next-index byte, a display-type byte, a ball-count int, then a byte-counted list of
		// ObjectSpec records.
		int count = DataReader.readByte(in);
		this.targetScores = new int[count];
		this.accuracyTargets = new byte[count];
		this.roundSeconds = new short[count];
		this.nextIndexes = new byte[count];
		this.displayTypes = new byte[count];
		this.ballCounts = new int[count];
		this.objectSpecs = new ObjectSpec[count][];
		for (int i = 0; i < count; i++) {
			this.targetScores[i] = DataReader.readIntLE(in);
			this.accuracyTargets[i] = DataReader.readByte(in);
			this.roundSeconds[i] = DataReader.readShortLE(in);
			this.nextIndexes[i] = DataReader.readByte(in);
			this.displayTypes[i] = DataReader.readByte(in);
			this.ballCounts[i] = DataReader.readIntLE(in);
			int specCount = DataReader.readByte(in);
			this.objectSpecs[i] = new ObjectSpec[specCount];
			for (int j = 0; j < specCount; j++) {
				this.objectSpecs[i][j] = new ObjectSpec();
				this.objectSpecs[i][j].readFrom(in);
			}
		}
		DataReader.closeQuietly(in);
	}

	public final int getObjectSpecCount()
	{
		return this.objectSpecs[this.currentIndex].length;
	}

	public final ObjectSpec getObjectSpec(int index)
	{
		return this.objectSpecs[this.currentIndex][index];
	}

	/**
	 * The result is zero unless Match reports the goal reached. Otherwise the thresholds are
	 * twice, one and a half times, and once the target. With a target of 1000, scores of 2000,
	 * 1500, 1000 and 999 rate 3, 2, 1 and 0. The middle threshold uses integer division, so a
	 * target of 1001 needs 1501.
	 */
	public final int getStarRating(int score)
	{
		if (!Match.instance.isGoalReached())
			return 0;
		int target = this.targetScores[this.currentIndex];
		int rating = 0;
		if (score >= target * 2) {
			rating = 3;
		} else if (score >= target * 3 / 2) {
			rating = 2;
		} else if (score >= target) {
			rating = 1;
		}
		return rating;
	}

	private void loadBonusTable()
	{
		DataInputStream in = GameCanvas.openResource("/bonus.dat");
		// Each record holds three prefixed strings, a cost short, a type byte and exactly five
		// parameter bytes, the count fixed by the allocation below.
		int count = DataReader.readByte(in);
		this.bonusNames = new String[count];
		this.bonusLabels = new String[count];
		this.bonusTexts = new String[count];
		this.bonusCosts = new short[count];
		this.bonusTypes = new byte[count];
		this.bonusParams = new byte[count][5];
		for (int i = 0; i < count; i++) {
			// On disk the order is name, text, label, which differs from the field order.
			this.bonusNames[i] = DataReader.readPrefixedString(in);
			this.bonusTexts[i] = DataReader.readPrefixedString(in);
			this.bonusLabels[i] = DataReader.readPrefixedString(in);
			this.bonusCosts[i] = DataReader.readShortLE(in);
			this.bonusTypes[i] = DataReader.readByte(in);
			for (int j = 0; j < this.bonusParams[i].length; j++)
				this.bonusParams[i][j] = DataReader.readByte(in);
		}
		DataReader.closeQuietly(in);
	}

	public final String[] getBonusText(int index)
	{
		// The literal text "no" marks a bonus with no text. Any other text is split by
		// Balloon.wrapText into lines that fit screenWidth.
		if (this.bonusTexts[index].equals("no"))
			return null;
		String[] lines = Balloon.wrapText(this.bonusTexts[index], GameCanvas.screenWidth);
		return lines;
	}

	public final byte getBonusParam(int bonusIndex)
	{
		// Only the second of the five parameter bytes is exposed.
		return this.bonusParams[bonusIndex][1];
	}

	public final byte getDisplayType()
	{
		return this.displayTypes[this.currentIndex];
	}

	public final void setLevelState(int levelIndex, byte state)
	{
		this.levelStates[levelIndex] = state;
	}

	public final byte getLevelState(int levelIndex)
	{
		return this.levelStates[levelIndex];
	}

	/**
	 * totalScore is left unchanged. Nothing is written to storage until saveGame runs.
	 */
	public final void resetProgress()
	{
		this.tickets = 0;
		for (int i = 0; i < this.highScores.length; i++)
			this.highScores[i] = 0;
		for (int i = 0; i < this.levelStates.length; i++)
			this.levelStates[i] = 0;
		boolean[] seen = Narrative.seen;
		for (int i = 0; i < seen.length; i++)
			seen[i] = false;
	}

	/**
	 * The store is deleted first so it holds a single record. When no store exists yet, the
	 * deletion failure is only logged. The layout is totalScore, tickets, each high score, each
	 * level state byte, then one boolean per Narrative.seen entry. loadGame reads the same order,
	 * so changing any length breaks existing saves.
	 */
	public final void saveGame()
	{
		try
		{
			RecordStore.deleteRecordStore(this.recordStoreName);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(this.totalScore);
			out.writeInt(this.tickets);
			for (int i = 0; i < this.highScores.length; i++)
				out.writeInt(this.highScores[i]);
			for (int i = 0; i < this.levelStates.length; i++)
				out.writeByte(this.levelStates[i]);
			boolean[] seen = Narrative.seen;
			for (int j = 0; j < seen.length; j++)
				out.writeBoolean(seen[j]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] data = bos.toByteArray();
		try {
			RecordStore rs = RecordStore.openRecordStore(this.recordStoreName, true);
			try {
				// Because the store was deleted first, this record is its only one.
				rs.addRecord(data, 0, data.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The store is opened without create, so a missing store logs an exception and returns false.
	 * The record read is the one at getNextRecordID() minus 1, which is the last one added and,
	 * after saveGame, the only one. If the record is shorter than the layout, the fields read
	 * before the failure keep their new values and the method returns false.
	 */
	public final boolean loadGame()
	{
		this.loadSucceeded = false;
		byte[] data = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(this.recordStoreName, false);
			try {
				data = rs.getRecord(rs.getNextRecordID() - 1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		if (data == null)
			return false;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			this.totalScore = in.readInt();
			this.tickets = in.readInt();
			for (int i = 0; i < this.highScores.length; i++)
				this.highScores[i] = in.readInt();
			for (int i = 0; i < this.levelStates.length; i++)
				this.levelStates[i] = in.readByte();
			boolean[] seen = Narrative.seen;
			for (int j = 0; j < seen.length; j++)
				seen[j] = in.readBoolean();
			// This is reached only after every field has been read.
			this.loadSucceeded = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		DataReader.closeQuietly(in);
		return this.loadSucceeded;
	}

	/**
	 * Describes one object of a level entry, and ObjectScene builds a UnitGroup from its type.
	 */
	public static final class ObjectSpec
	{
		public byte type;

		public byte entryIndex;

		public int[] offset;

		public byte entryCount;

		public byte spawnRate;

		public short waveCooldown;

		public short standTime;

		public byte maxUnits;

		public byte minUnits;

		public byte wakeEvent;

		public byte finishEvent;

		public short[] extra;

		public ObjectSpec()
		{
			this.offset = new int[2];
		}

		/**
		 * Reads one record field by field: type, entry index, x and y offset shorts, entry count,
		 * spawn rate, wave cooldown, stand time, max units, min units, wakeEvent, finishEvent,
		 * then a byte-counted list of shorts.
		 */
		public final void readFrom(DataInputStream in)
		{
			this.type = DataReader.readByte(in);
			this.entryIndex = DataReader.readByte(in);
			this.offset[0] = Fixed.toFixed(DataReader.readShortLE(in));
			this.offset[1] = Fixed.toFixed(DataReader.readShortLE(in));
			this.entryCount = DataReader.readByte(in);
			this.spawnRate = DataReader.readByte(in);
			this.waveCooldown = DataReader.readShortLE(in);
			this.standTime = DataReader.readShortLE(in);
			this.maxUnits = DataReader.readByte(in);
			this.minUnits = DataReader.readByte(in);
			// An int and a short are read and dropped here only to keep the stream aligned with
			// the fields that follow.
			DataReader.readIntLE(in);
			DataReader.readShortLE(in);
			this.wakeEvent = DataReader.readByte(in);
			this.finishEvent = DataReader.readByte(in);
			byte count = DataReader.readByte(in);
			this.extra = new short[count];
			for (int i = 0; i < count; i++)
				this.extra[i] = DataReader.readShortLE(in);
		}
	}
}
