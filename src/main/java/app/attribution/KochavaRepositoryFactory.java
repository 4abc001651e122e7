/*
 * A zero-argument function whose invoke creates a new KochavaAttributionSource on every call;
 * INSTANCE is one shared copy.
 */
package app.attribution;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class KochavaRepositoryFactory extends Lambda implements Function0 {
  public static final KochavaRepositoryFactory INSTANCE = new KochavaRepositoryFactory();

  @Override
  public Object invoke() {
    return new KochavaAttributionSource();
  }

  public KochavaRepositoryFactory() {
    super(0);
  }
}
