/*
 * Loads one narrative line from /narrative.dat and records which narratives were requested.
 * getNarrative marks the id as seen, seeks through an offset table to the entry, and rolls the
 * entry's chance byte. It returns null when the roll fails, or otherwise one of the entry's
 * strings picked at random.
 */
import java.io.DataInputStream;

public final class Narrative {
    /**
     * One flag per narrative id; an id outside 0 to 10 throws ArrayIndexOutOfBoundsException in
     * markSeen.
     */
    public static boolean[] seen = new boolean[11];
    
    public static String getNarrative(int narrativeId) {
        // Marked before the roll, so a narrative counts as seen even when null is returned.
        Narrative.markSeen(narrativeId);
        DataInputStream in = GameCanvas.openResource("/narrative.dat");
        // The table starts after one leading byte, with 4 bytes per id: for id 2 the stream skips
        // 9 bytes, reads bytes 9 to 12, and then sits at 13, so skipping narrEnd - 13 reaches the
        // entry.
        int offset = 1 + 4*narrativeId;
        DataReader.skipBytes(in, offset);
        int narrEnd = DataReader.readIntLE(in);
        offset += 4; // adjust by length of narrEnd in file
        DataReader.skipBytes(in, narrEnd - offset);
        // One byte is skipped before the chance byte.
        DataReader.readByte(in);
        byte percent = DataReader.readByte(in);
        boolean playNarration = DataReader.rollPercent(percent);
        if (!playNarration) {
            DataReader.closeQuietly(in);
            return null;
        } else {
            byte numVariants = DataReader.readByte(in);
    
            String[] variants = new String[numVariants];
            
            for (int j = 0; j < variants.length; j++) {
                variants[j] = DataReader.readPrefixedString(in);
            }
            DataReader.closeQuietly(in);

            // pick one variant at random
            return variants[DataReader.randomInRange(0, variants.length)];
        }
    }

    //--------------------------------------------------------------------------
    private static void markSeen(int narrativeId) {
        seen[narrativeId] = true;
    }    

    public static boolean isSeen(int narIdx) {
        return seen[narIdx];
    }    
}
