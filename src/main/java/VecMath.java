//##########################################
//## VECTOR
//##########################################
public final class VecMath {

    public static int[] newVector() {
        return new int[2];
    }
    
    public static int[] cloneVector(int[] source) {
        int[] v = newVector();
        assign(v, source);
        return v;
    }

    public static int[] makeVector(int x, int y) {
        int[] v = newVector();
        v[0] = x;
        v[1] = y;
        return v;
    }
    
    // convert fixed to int (screen pixel)
    public static int[] fromFixed(int[] source) {
        return makeVector(Fixed.toInt(source[0]), Fixed.toInt(source[1]));
    }
    
    /**
     * Copies a.length components, so b must be at least as long as a.
     */
    public static void assign(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] = b[i];
        }
    }    

    public static void setVector(int[] a, int x, int y) {
        a[0] = x;
        a[1] = y;
    }
       
    /**
     * The result has loc's length, and off must be at least that long; each sum uses Fixed.add.
     */
    public static int[] addComponents(int[] loc, int[] off) {
        int[] pos = new int[loc.length];
        for (int i = 0; i < loc.length; i++) {
            pos[i] = Fixed.add(loc[i], off[i]);
        }
        return pos;
    }

    /**
     * Fixed.sqrt of the Fixed.square sums of the first two components.
     */
    public static int lengthOf(int[] vector) {
        return magnitude(vector[0], vector[1]);
    }    

    private static int magnitude(int x, int y) {
        return Fixed.sqrt(sumSquares(x, y));
    }

    private static int sumSquares(int x, int y) {
        return Fixed.square(x) + Fixed.square(y);
    }

    private static void rotate(int[] v, int cosPhi, int sinPhi) {
        // The copy keeps the original x for the y formula after v[0] is overwritten: x' = x cos -
        // y sin and y' = x sin + y cos.
        int[] rotatedVec = cloneVector(v);

        int p0 = Fixed.mul(cosPhi, rotatedVec[0]);
        int p1 = Fixed.mul(sinPhi, rotatedVec[1]);

        v[0] = p0 - p1;

        p0 = Fixed.mul(sinPhi, rotatedVec[0]);
        p1 = Fixed.mul(cosPhi, rotatedVec[1]);
        v[1] = p0 + p1;
      }

    /**
     * Zero returns before any work; any other value costs |value| calls to rotate, each applied to
     * the result of the one before.
     */
    public static void rotateBy(int[] v, int value) {
        if (value == 0) {
            return;
        }

        // one fixed rotation step per unit; the sign selects the direction
        for (int i = 0, N = Math.abs(value); i < N; i++) {
            if (value < 0) {
                rotate(v, 4095, -71);
            } else {
                rotate(v, 4095, 71);
            }
        }
    }


}
