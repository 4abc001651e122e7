package app.resourceids;

/**
 * Holds a single layout ID, assigned in the static block, so it is not a compile-time constant.
 */
public final class LayoutIds {
  public static final int layoutA;

  static {
    layoutA = 2131361814;
  }
}
