/*
 * Reads a sprite resource in one pass: a header with frame, sequence and image counts, then each
 * frame's parts, then each sequence's frames and delays, then each image's encoded bytes followed
 * by a tag that selects how its frame rectangles are built. Images and rectangle tables are stored
 * as ExImage objects in sprites. If an Exception occurs, loading stops and the fields keep
 * whatever had been filled. unload drops the tables and disposes each ExImage.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Parses one sprite resource into per-frame part tables, sequence tables and one ExImage per
 * image entry. Reads are big-endian, unlike the little-endian DataReader helpers.
 */
public final class SpriteSheet
{

	private short frameCount;

	private short sequenceCount;

	private short imageCount;

	public short[][] partImages;

	public byte[][] partFrames;

	public short[][] partOffsetsX;

	public short[][] partOffsetsY;

	public short[][] partTransforms;

	public short[][] sequenceFrames;

	public byte[][] sequenceDelays;

	public ExImage[] sprites;

	/**
	 * This is set when an image's trailing tag equals 1330007625, the case that builds no frame
	 * table. The next image header is then read as 6 skipped bytes instead of 10.
	 */
	private boolean skipNextHeader = false;

	public SpriteSheet(String path)
	{
		load(path);
	}

	private void load(String path)
	{
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		try
		{
			// The first 8 bytes are skipped. The counts are big-endian shorts, followed by 2 more
			// skipped bytes.
			in.skipBytes(8);
			this.frameCount = in.readShort();
			this.sequenceCount = in.readShort();
			this.imageCount = in.readShort();
			in.skipBytes(2);
			this.partImages = new short[this.frameCount][];
			this.partFrames = new byte[this.frameCount][];
			this.partOffsetsX = new short[this.frameCount][];
			this.partOffsetsY = new short[this.frameCount][];
			this.partTransforms = new short[this.frameCount][];
			for (int g = 0; g < this.frameCount; g++)
			{
				int len = in.readShort();
				this.partImages[g] = new short[len];
				this.partFrames[g] = new byte[len];
				this.partOffsetsX[g] = new short[len];
				this.partOffsetsY[g] = new short[len];
				this.partTransforms[g] = new short[len];
				for (int j = 0; j < len; j++)
				{
					// On disk each part is image, frame byte, transform byte, offset x, offset y,
					// which is not the order the arrays are declared in.
					this.partImages[g][j] = in.readShort();
					this.partFrames[g][j] = in.readByte();
					this.partTransforms[g][j] = in.readByte();
					this.partOffsetsX[g][j] = in.readShort();
					this.partOffsetsY[g][j] = in.readShort();
				}

			}

			this.sequenceFrames = new short[this.sequenceCount][];
			this.sequenceDelays = new byte[this.sequenceCount][];
			for (int i = 0; i < this.sequenceCount; i++)
			{
				int len = in.readShort();
				this.sequenceFrames[i] = new short[len];
				this.sequenceDelays[i] = new byte[len];
				for (int j = 0; j < len; j++)
				{
					this.sequenceFrames[i][j] = in.readShort();
					// Each sequence delay takes two bytes on disk, but only the low byte is kept.
					this.sequenceDelays[i][j] = (byte) in.readShort();
				} 
			} 
			this.sprites = new ExImage[this.imageCount];
			// Four bytes per image are skipped before the first image record.
			in.skipBytes(this.imageCount * 4);
			for (int k = 0; k < this.imageCount; k++)
			{
				this.sprites[k] = new ExImage();
				// after an image without a frame table the next header is shorter
				if (this.skipNextHeader)
				{
					this.skipNextHeader = false;
					in.skipBytes(6);
				}
				else
				{
					in.skipBytes(10);
				}

				short nFrames = in.readShort();
				this.sprites[k].frameCount = nFrames;
				in.skipBytes(8);
				// A big-endian int gives the byte length, and exactly that many bytes go to
				// Image.createImage.
				int len = in.readInt();
				byte[] tmp = new byte[len];
				in.readFully(tmp);
				Image image = Image.createImage(tmp, 0, tmp.length);
				this.sprites[k].image = image;
				// Each row of frs is x, y, width, height within the image. Any tag other than
				// 1330007625 is followed by 4 skipped bytes. A tag matching no case leaves every
				// row at zero but still assigns the table.
				int magic = in.readInt();
				if (magic != 1330007625)
				{
					short[][] frs = new short[nFrames][4];
					int imgLen = 0;
					in.skipBytes(4);
					switch (magic)
					{
						case 1146636614:
							short mode = in.readShort();
							short addAmount = in.readShort();
							// In mode 0 the frames sit side by side, each addAmount wide and as
							// tall as the image; with addAmount 16, frame 2 starts at x 32. Mode 1
							// stacks them vertically. Any other mode leaves the rows at zero.
							if (mode == 0)
							{
								for (int n = 0; n < nFrames; n++)
								{
									frs[n][0] = (short) (addAmount * n);
									frs[n][1] = 0;
									frs[n][2] = addAmount;
									frs[n][3] = (short) image.getHeight();
								} 
								break;
							}
							if (mode == 1)
							{
								for (int n = 0; n < nFrames; n++)
								{
									frs[n][0] = 0;
									frs[n][1] = (short) (addAmount * n);
									frs[n][2] = (short) image.getWidth();
									frs[n][3] = addAmount;
								}
							}
							break;
						case 1413694802:
							for (int n = 0; n < nFrames; n++)
							{
								for (int j = 0; j < 4; j++)
								{
									frs[n][j] = in.readShort();
								} 
							} 
							break;
						// In type 0 the file gives the x start of every frame and then one end
						// value. Widths are the differences between neighbours, so starts 0, 10,
						// 25 with end 40 give widths 10, 15, 15. All starts must be read before
						// the widths are computed. Type 1 does the same along y.
						case 1162758476:
							short type = in.readShort();
							if (type == 0)
							{
								for (int n = 0; n < nFrames; n++)
								{
									frs[n][0] = in.readShort();
									frs[n][1] = 0;
									frs[n][3] = (short) image.getHeight();
								} 
								for (int n = 0; n < nFrames; n++)
								{
									if (n == nFrames - 1)
									{
										frs[n][2] = (short)(in.readShort() - frs[n][0]);
									}
									else
									{
										frs[n][2] = (short)(frs[n + 1][0] - frs[n][0]);
									}
								} 
								break;
							}
							if (type == 1)
							{
								for (int n = 0; n < nFrames; n++)
								{
									frs[n][0] = 0;
									frs[n][1] = in.readShort();
									frs[n][2] = (short) image.getWidth();
								} 
								for (int n = 0; n < nFrames; n++)
								{
									if (n == nFrames - 1)
									{
										frs[n][3] = (short)(in.readShort() - frs[n][1]);
									}
									else
									{
										frs[n][3] = (short)(frs[n + 1][1] - frs[n][1]);
									}
								}
							}

							break;
					}
					this.sprites[k].frames = frs;
				}
				else
				{
					this.skipNextHeader = true;
				}
			}
		}
		catch (Exception e)
		{
			try
			{
				in.close();
				System.gc();
			}
			catch (Exception exception)
			{
			}
			return;
		}
		catch (Throwable throwable)
		{
			try
			{
				in.close();
				System.gc();
			}
			catch (Exception exception)
			{
			}
			throw throwable;
		}

		try
		{
			in.close();
			System.gc();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The sprites array itself is kept; only its elements are disposed, and the tables are set to
	 * null.
	 */
	public final void unload()
	{
		this.partImages = null;
		this.partFrames = null;
		this.partOffsetsX = null;
		this.partOffsetsY = null;
		this.partTransforms = null;
		this.sequenceFrames = null;
		this.sequenceDelays = null;
		for (int i = 0; i < this.sprites.length; i++)
		{
			this.sprites[i].dispose();
		}
	}
}
