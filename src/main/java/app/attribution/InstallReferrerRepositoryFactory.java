/*
 * A zero-argument function whose invoke returns a new InstallReferrerSource on every call;
 * INSTANCE is one shared copy.
 */
package app.attribution;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class InstallReferrerRepositoryFactory extends Lambda implements Function0 {
  public static final InstallReferrerRepositoryFactory INSTANCE = new InstallReferrerRepositoryFactory();

  @Override
  public Object invoke() {
    return new InstallReferrerSource();
  }

  public InstallReferrerRepositoryFactory() {
    super(0);
  }
}
