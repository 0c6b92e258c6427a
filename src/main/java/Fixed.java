public abstract class Fixed {

	// sign bit, integer, fraction
	// 12 fraction bits
	private static int fractionBits = 12;
	/**
	 * one is 4096, so 1.5 is 6144.
	 */
	private static int one = 1 << fractionBits;
	private static int mask = one - 1;
	private static int pi = 12868;
	private static int[] expTable = new int[] {one, 11134, 30266, 82270, 223636};

	public static int add(int a, int b) {
		return a + b;
	}

	public static int mul(int a, int b) {

		// Perform simple elmentary multiply where possible.
		if ((a & mask) == 0)
			return (a >> fractionBits) * b;
		if ((b & mask) == 0)
			return a * (b >> fractionBits);

		// Check for negative result.
		int sign = 0;
		if (a < 0 && b > 0 || a > 0 && b < 0)
			sign = 1;
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;

		// Optimize in the case of dropping integer bits.
		int n = fractionBits;
		int groupMask = mask;
		// Halve both operands until each is below 2^(31-n), giving up low bits so the partial
		// products stay within 32 bits.
		while (max(a, b) >= 1 << 31 - n) {
			a = a >> 1;
			b = b >> 1;
			groupMask = groupMask >> 1;
			n -= 1;
		}
				
		// Multiply with bit groups.
		// Discard the fraction bits from the least significant group.
		//		32 - 0	a		b
		// 32 - n	[ | | ] x	[ | | ]
		//				a		b
		//				32 - n	[ | | ] x
		//						[ | | ]
		//			32 - n		[ | | ] x
		//						[ | | ]
		// 						32 - n	[ | | ] x
		// 								[ | | ]
		int result = (a >> n) * (b >> n) << n;
		result += ((a&groupMask) * (b&groupMask) >> n);
		result += ((a&~groupMask) * (b&groupMask) >> n);
		result += ((a&groupMask) * (b&~groupMask) >> n);

		// Resume the original fraction bits.
		result = result << fractionBits - n;

		// Overflow check.
		if (result < 0) {
			throw new ArithmeticException("mul Overflow");
		}

		if (sign != 0) {
			return -result;
		}
		return result;
	}

	/**
	 * Example: 1.0 / 1.5 is (4096 << 12) / 6144 = 2730, about 0.666.
	 */
	public static int div(int a, int b) {
		// Get signatures.
		int sign = 0;
		int n = fractionBits;

		// Perform simple division if possible.
		if (b == one) {
			return a;
		}
		// A whole-number divisor divides directly. A b with no fraction and no integer part is
		// zero.
		if ((b & mask) == 0) {
			if (b >> fractionBits == 0)
				throw new ArithmeticException("div by zero");
			return a / (b >> fractionBits);
		}

		// Check for negative result.
		if (a < 0 && b > 0 || a > 0 && b < 0)
			sign = 1;
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;

		// Reserve space for integer part.
		while (max(a, b) >= 1 << 31 - n) {
			a = a >> 1;
			b = b >> 1;
			n -= 1;
		}

		// Divide, and restore original fraction bits.
		int result = (a << n) / b << fractionBits - n;

		if (sign != 0)
			return -result;

		return result;
	}

	public static int square(int a) {
		return mul(a, a);
	}

	// Newton's method square root.
	public static int sqrtIterations(int i, int iterations){
		if (i < 0 )
			throw new ArithmeticException("Bad Input");
		else if(i == 0)
			return 0;
		// Starting guess is (i + one) / 2. For 4.0 (16384) that is 10240, or 2.5.
		int n = i + one;
		n = n >> 1;
		for (int j = 0; j < iterations; j++) {
			n = n + div(i, n);
			n = n >> 1;
		}
		if (n < 0)
			throw new ArithmeticException("sqrt Overflow");

		return n;
	}

	public static int sqrt(int i) {
		return sqrtIterations(i, 16);
	}

	public static int max(int a, int b) {
		if(a < b)
			return b;
		return a;
	}


	public static int toInt(int n) {
		// Adds half before the shift, so toInt(6144), which is 1.5, gives 8192 >> 12 = 2. A
		// negative value is shifted as its magnitude, so -1.2 rounds to -1 and not down to -2.
		n = roundToPlaces(n, 0);
		return n < 0 ? -(-n >> fractionBits) : n >> fractionBits;
	}
	public static int toFixed(int n) {
		return n << fractionBits;
	}
	
	// places: 0 - no decimal places
	// places: 2 - +/- 0.01
	public static int roundToPlaces(int n, int places) {
		// power is 10^(places+1), so r is half a unit of the last kept place: 0.5 for places 0,
		// 0.005 for places 2.
		int power = 10;
		for (int i = 0; i < places; i++) power *= 10;

		int r = div(toFixed(5), toFixed(power));
		// Check sign
        if (n < 0) r = -r;
		// Round accordingly
		n += r;
		return n;
	}
}
