package valrarix._engine30;

import java.util.Random;

/**
 * Shared random source for the UI and game threads (java.util.Random is thread-safe).
 */
public final class GlobalRand
{
	private static final Random random = new Random();

	/**
	 * An int in [min, maxExclusive); min when the range is empty.
	 */
	public static int intRange(int min, int maxExclusive)
	{
		return (maxExclusive > min) ? min + random.nextInt(maxExclusive - min) : min;
	}

	/**
	 * a + rnd·(b − a): between a and b, in either order.
	 */
	public static float floatRange(float a, float b)
	{
		return a + random.nextFloat() * (b - a);
	}

	/**
	 * Normally distributed around center with standard deviation spread.
	 */
	public static float floatRangeGaussian(float spread, float center)
	{
		return center + (float) random.nextGaussian() * spread;
	}

	public static boolean flipCoin()
	{
		return random.nextBoolean();
	}
}
