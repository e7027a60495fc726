package nz.co.meldavia.android.util;

import java.util.Random;

/**
 * Provides some methods for generating random data of different types.
 */
public class JSARandomUtil
{
  /**
   * The characters used to build random strings: the digits and the lowercase letters.
   */
  private static char[] HEX_CHARACTERS = null;

  /**
   * This method sets {@link #HEX_CHARACTERS} to the digits followed by the lowercase letters.
   */
  private static synchronized void initialiseHexCharacters()
  {
    // Checked inside the synchronized method so that concurrent first callers fill the array only
    // once.
    if(HEX_CHARACTERS == null)
    {
      // Ten digits followed by 26 lowercase letters gives 36 characters, which is more than
      // hexadecimal digits.
      HEX_CHARACTERS = new char[26 + 10];
      int j = 0;
      for(int i = 0; i < 10; i++, j++)
      {
        // 0x30 is '0', so this writes '0' to '9'.
        HEX_CHARACTERS[j] = (char)(i + 0x30);
      }
      for(int i = 0; i < 26; i++, j++)
      {
        // 0x61 is 'a', so this writes 'a' to 'z' at positions 10 to 35.
        HEX_CHARACTERS[j] = (char)(i + 0x61);
      }
    }
  }

  /**
   * Generate a random string using a new {@link Random}.
   *
   * @param length the length of the string
   * @return the generated string
   */
  public static String randomHexString(int length)
  {
    return (randomHexString(length, new Random()));
  }

  /**
   * Generate a random string of digits and lowercase letters.
   *
   * @param length the length of the string
   * @param random {@link Random}
   * @return the generated string
   */
  public static String randomHexString(int length, Random random)
  {
    // A length of zero or less throws rather than returning an empty string.
    if(length > 0)
    {
      initialiseHexCharacters();

      char[] randomCharacters = new char[length];
      for(int i = 0; i < length; i++)
      {
        int index = random.nextInt(HEX_CHARACTERS.length);
        randomCharacters[i] = HEX_CHARACTERS[index];
      }
      return (new String(randomCharacters));
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Get a random number that is greater or equal to the min number, and less
   * then the max number.
   *
   * @param min the minimum number to return, inclusive
   * @param max the maximum value to return, exclusive
   * @return integer between min inclusive and max exclusive
   */
  public static int randomInt(int min, int max)
  {
    return (nextInt(new Random(), min, max));
  }

  /**
   * Get a random number that is greater or equal to the min number, and less
   * then the max number, and that is not in the passed in excluded array.
   *
   * @param min the minimum number to return, inclusive
   * @param max the maximum value to return, exclusive
   * @param exclude the values that should not be returned
   * @return integer between min inclusive and max exclusive
   */
  public static int randomInt(int min, int max, int[] exclude)
  {
    return (nextInt(new Random(), min, max, exclude));
  }

  /**
   * Get a random number that is greater or equal to the min number, and less
   * then the max number.
   *
   * @param min the minimum number to return, inclusive
   * @param max the maximum value to return, exclusive
   * @param random {@link Random}
   * @return integer between min inclusive and max exclusive
   */
  public static int nextInt(Random random, int min, int max)
  {
    if(random != null && min < max)
    {
      // For example, min 5 and max 8 gives nextInt(3) + 5, which is 5, 6 or 7.
      return (random.nextInt(max - min) + min);
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Get a random number that is greater or equal to the min number, and less
   * then the max number, and that is not in the passed in excluded array.
   *
   * @param min the minimum number to return, inclusive
   * @param max the maximum value to return, exclusive
   * @param random {@link Random}
   * @param exclude the values that should not be returned
   * @return integer between min and max that does not exist in values
   */
  public static int nextInt(Random random, int min, int max, int[] exclude)
  {
    if(random != null && min < max && exclude != null)
    {
      int newValue = nextInt(random, min, max);
      // This retries until the value is not excluded; if every value in the range is excluded, the
      // loop never ends.
      while(JSAArrayUtil.contains(exclude, newValue))
      {
        newValue = nextInt(random, min, max);
      }
      return (newValue);
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Returns a pseudo-random number between min, inclusive, and max, exclusive.
   * Uses {@link Random#Random()} to generate the number.
   *
   * @param min Minimum value
   * @param max Maximum value. Must be greater than min.
   * @return Long between min inclusive and max exclusive.
   */
  public static long randomLong(long min, long max)
  {
    return (nextLong(new Random(), min, max));
  }

  /**
   * Get a random number that is greater or equal to the min number, and less
   * then the max number, and that is not in the passed in excluded array.
   *
   * @param min the minimum number to return, inclusive
   * @param max the maximum value to return, exclusive
   * @param exclude the values that should not be returned
   * @return long between min inclusive and max exclusive
   */
  public static long randomLong(long min, long max, long[] exclude)
  {
    return (nextLong(new Random(), min, max, exclude));
  }

  /**
   * Returns a pseudo-random number between min, inclusive, and max, exclusive.
   *
   * @param min Minimum value
   * @param max Maximum value. Must be greater than min.
   * @param random {@link Random}
   * @return Long between min inclusive and max exclusive.
   */
  public static long nextLong(Random random, long min, long max)
  {
    if(random != null && min < max)
    {
      // max - min can overflow for very wide ranges. For example, min Long.MIN_VALUE and max 1
      // goes negative, and then the call below throws.
      return (nextLong(random, max - min) + min);
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Get a random number that is greater or equal to the min number, and less
   * then the max number, and that is not in the passed in excluded array.
   *
   * @param min the minimum number to return, inclusive
   * @param max the maximum value to return, exclusive
   * @param random {@link Random}
   * @param exclude the values that should not be returned
   * @return long between min and max that does not exist in values
   */
  public static long nextLong(Random random, long min, long max, long[] exclude)
  {
    if(random != null && min < max && exclude != null)
    {
      long newValue = nextLong(random, min, max);
      // As with the int version, this never ends if every value in the range is excluded.
      while(JSAArrayUtil.contains(exclude, newValue))
      {
        newValue = nextLong(random, min, max);
      }
      return (newValue);
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Returns a pseudo-random number between 0, inclusive, and n, exclusive.
   * This is to make up for the lack of this method in {@link Random}.
   *
   * @param random {@link Random}
   * @param n the upper bound (exclusive). Must be positive.
   * @return a pseudo-random number between 0, inclusive, and n, exclusive.
   */
  public static long nextLong(Random random, long n)
  {
    if(random != null && n > 0)
    {
      // Clear the sign bit, then reject values from the incomplete last range so the result is uniform.
      long bits, val;
      do
      {
        // Shifting left then unsigned right clears the sign bit, which leaves a value in 0 to
        // 2^63-1.
        bits = (random.nextLong() << 1) >>> 1;
        val = bits % n;
      }
      while(bits - val + (n - 1) < 0L);
      return (val);
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }
}
