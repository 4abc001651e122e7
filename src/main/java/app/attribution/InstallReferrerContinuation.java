/*
 * Holds the paused state of an InstallReferrerSource.fetchInstallReferrer call: label and the last
 * result. invokeSuspend stores the incoming result, sets the top bit of label so its value becomes
 * negative, and calls fetchInstallReferrer again with null and itself as the continuation, passing
 * that call's return value back.
 */
package app.attribution;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation for [InstallReferrerRepository.getInstallReferrer]
 */
@DebugMetadata(c = "com.miderex.attribution.InstallReferrerRepository", f = "InstallReferrerRepository.kt", l = 106, m = "getInstallReferrer")
public final class InstallReferrerContinuation extends ContinuationImpl {
  public int label;

  public Object result;

  public final InstallReferrerSource repository;

  public InstallReferrerContinuation(InstallReferrerSource repository, Continuation completion) {
    super(completion);
    this.repository = repository;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    this.label |= Integer.MIN_VALUE;
    return repository.fetchInstallReferrer(null, this);
  }
}
