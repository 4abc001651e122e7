/*
 * A zero-argument function whose invoke builds a new PostBackRepository on every call; INSTANCE is
 * one shared copy.
 */
package app.attribution;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PostBackRepositoryFactory extends Lambda implements Function0 {
  public static final PostBackRepositoryFactory INSTANCE = new PostBackRepositoryFactory();

  @Override
  public Object invoke() {
    return new PostBackRepository();
  }

  public PostBackRepositoryFactory() {
    super(0);
  }
}
