/*
 * A zero-argument function whose invoke builds a new ChannelResolver on every call; INSTANCE is
 * one shared copy.
 */
package app.attribution;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ChannelRepositoryFactory extends Lambda implements Function0 {
  public static final ChannelRepositoryFactory INSTANCE = new ChannelRepositoryFactory();

  @Override
  public Object invoke() {
    return new ChannelResolver();
  }

  public ChannelRepositoryFactory() {
    super(0);
  }
}
