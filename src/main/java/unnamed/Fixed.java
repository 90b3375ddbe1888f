/*
 * Converts ints to and from 16.16 fixed point, and multiplies or divides such values through a
 * long so the intermediate does not overflow.
 */
package unnamed;

// 16.16 fixed point
public final class Fixed {

	public static int fromInt(int value) {
		return value << 16;
	}

	public static int toInt(int value) {
		return value >> 16;
	}

	public static int divide(int a, int b) {
		return (int)(((long)a << 16) / b);
	}

	public static int mul(int a, int b) {
		return (int)((long)a * b >> 16);
	}
}
