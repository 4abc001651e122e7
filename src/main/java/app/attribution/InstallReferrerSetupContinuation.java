/*
 * Holds the paused state of an InstallReferrerSource.readInstallReferrer call: the Object fields
 * L$0 to L$2, label and the last result. invokeSuspend saves the result, sets the top bit of
 * label, so a label of 1 becomes -2147483647, and calls readInstallReferrer again with 0, null,
 * null and itself as the continuation.
 */
package app.attribution;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation for [InstallReferrerRepository.onInstallReferrerSetupFinished]
 */
@DebugMetadata(c = "com.miderex.attribution.InstallReferrerRepository", f = "InstallReferrerRepository.kt", l = 41, m = "onInstallReferrerSetupFinished")
public final class InstallReferrerSetupContinuation extends ContinuationImpl {
  public Object L$0;

  public Object L$1;

  public Object L$2;

  public int label;

  public Object result;

  public final InstallReferrerSource repository;

  public InstallReferrerSetupContinuation(InstallReferrerSource repository, Continuation completion) {
    super(completion);
    this.repository = repository;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    this.label |= Integer.MIN_VALUE;
    return repository.readInstallReferrer(0, null, null, this);
  }
}
