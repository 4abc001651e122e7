/*
 * Holds one static, writable TAG string; nothing here assigns it.
 */
package app.attribution;

public final class AttributionConstants {
  public static String TAG;

  static {
    new AttributionConstants();
  }
}
