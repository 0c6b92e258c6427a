/*
 * Reads little-endian numbers and length-prefixed byte strings from a DataInputStream without
 * throwing: failures are logged and a zero or partial value is returned, so callers can read a
 * resource file field by field and then close it with closeQuietly. A shared Random backs the
 * range picks and percent rolls.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class DataReader
{

	public static Random random = new Random();

	/**
	 * Any failure, including end of stream, yields 0, so a truncated file reads as zeros instead
	 * of stopping the caller.
	 */
	public static byte readByte(DataInputStream in)
	{

		byte result = 0;
		try
		{
			result = in.readByte();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		catch (Throwable throwable)
		{
		}
		return result;
	}

	// on a short read the bytes read so far are still returned
	public static short readShortLE(DataInputStream in)
	{
		short result = 0;
		int b0 = 0;
		try
		{
			b0 = in.readUnsignedByte();
			// The first byte is the low byte, so bytes 0x34 0x12 give 0x1234, which is 4660.
			result = (short) (b0 | (in.readUnsignedByte() & 0xFF) << 8);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			result = (short) b0;
		}
		catch (Throwable throwable)
		{
			result = (short) b0;
		}
		return result;
	}

	// on a short read the bytes read so far are still returned
	public static int readIntLE(DataInputStream in)
	{
		int result = 0;
		int b0 = 0;
		int b1 = 0;
		int b2 = 0;
		try
		{
			b0 = in.readUnsignedByte();
			b1 = in.readUnsignedByte();
			b2 = in.readUnsignedByte();
			int b3 = in.readUnsignedByte();
			result = (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | b0 & 0xFF;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			// Example: if the stream ends after bytes 0x01 0x02, the unread bytes stay 0 and the
			// result is 0x0201, which is 513.
			result = (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | b0 & 0xFF;
		}
		catch (Throwable throwable)
		{
			result = (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | b0 & 0xFF;
		}
		return result;
	}

	private static String readChars(DataInputStream in, int byteLength)
	{
		byte[] data = new byte[byteLength];
		for (int i = 0; i < byteLength; i++)
		{
			data[i] = readByte(in);
		}
		// The bytes are decoded with the platform default charset.
		return new String(data);
	}

	public static String readPrefixedString(DataInputStream in)
	{
		// The two-byte prefix counts bytes, not characters.
		return readChars(in, readShortLE(in));
	}

	public static void skipBytes(DataInputStream in, int count)
	{
		try
		{
			in.skipBytes(count);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}

	public static void closeQuietly(DataInputStream in)
	{
		try
		{
			in.close();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}

	public static int randomInRange(int min, int max)
	{
		// Returning early when min equals max also avoids a modulo by zero. Otherwise the result
		// lies from min up to max minus one.
		if (min == max)
			return min;
		int span = max - min;
		int val = Math.abs(random.nextInt());
		int r = val % span;
		return min + r;
	}

	public static boolean rollPercent(int percent)
	{
		// percent 25 gives a threshold of 2500, so 2500 of the 10000 possible values, a quarter,
		// return true.
		if (randomInRange(0, 10000) < percent * 100)
			return true;
		return false;
	}
}
