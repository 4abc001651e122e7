/*
 * Supplies two fixed int values, each assigned once when the class initializes.
 */
package app.resourceids;

public final class AnimIds {
  public static final int animA;

  public static final int animB;

  static {
    animA = 2130772008;
    animB = 2130772009;
  }
}
