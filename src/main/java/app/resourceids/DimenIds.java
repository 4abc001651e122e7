/*
 * Supplies four consecutive fixed int values, dimenA through dimenD, each assigned once at class
 * initialization.
 */
package app.resourceids;

public final class DimenIds {
  public static final int dimenA;

  public static final int dimenB;

  public static final int dimenC;

  public static final int dimenD;

  static {
    dimenA = 2131165960;
    dimenB = 2131165961;
    dimenC = 2131165962;
    dimenD = 2131165963;
  }
}
