/*
 * Loads the shared string table from /StrDef.str, which holds a count byte and then that many
 * length-prefixed strings. getString indexes the static array directly, so loadStrings must run
 * before any lookup.
 */
import java.io.DataInputStream;

public final class StringTable
{

	public static String[] strings;

	public static void loadStrings()
	{
		DataInputStream in = GameCanvas.openResource("/StrDef.str");
		strings = new String[DataReader.readByte(in)];
		for (int i = 0; i < strings.length; i++)
		{
			strings[i] = DataReader.readPrefixedString(in);
		}
		DataReader.closeQuietly(in);
	}

	public static String getString(int id)
	{
		return strings[id];
	}
}
