/**
 * Classifies tile type codes: values from 10 up are markers that encode a value plus 10, 0 to 5
 * are ground tiles, and 6 and 7 are special tiles. specialSpriteIndex maps the special tiles to
 * sprites 2 and 4 and returns -1 for anything else.
 */
public final class TileCodes {
    public static int encode(int value) {
        return 10 + value;
    }
    
    public static boolean isMarker(int type) {
        // encoded values start at 10
        return type >= 10;
    }
    
    public static int decode(int type) {
        return type - 10;
    }
    
    public static boolean isGroundTile(int type) {
        return type >= 0 && type < 6;
    }
    
    public static boolean isSpecialTile(int type) {
        return type >= 6 && type < 8;
    }

    public static int decodeOffset(int type) {
        return decode(type);
    }

    public static int specialSpriteIndex(int type) {
        int spriteId = -1;
        switch (type) {

            case 6:
                spriteId = 2;
                break;
                
            case 7:
                spriteId = 4;
                break;
        }
        return spriteId;
    }
}
