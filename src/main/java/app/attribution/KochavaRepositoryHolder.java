/*
 * Returns whatever KochavaAttributionSource.Companion.getInstance gives, cast to
 * KochavaAttributionSource; any other non-null type throws ClassCastException.
 */
package app.attribution;

/**
 * Holder for lazy [KochavaAttributionSource] instance
 */
public final class KochavaRepositoryHolder {
  public final KochavaAttributionSource getInstance() {
    final Object instance = KochavaAttributionSource.Companion.getInstance();
    return (KochavaAttributionSource)instance;
  }
}
