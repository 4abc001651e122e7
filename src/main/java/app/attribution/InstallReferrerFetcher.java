/*
 * A suspend function that reads the install referrer string from an InstallReferrerClient without
 * suspending. invoke builds a fresh copy through create, which keeps only the client and drops the
 * value it is passed, then runs invokeSuspend with Unit. Any throwable raised while reading,
 * checked or not, leaves through sneakyThrow as the same object, not wrapped.
 */
package app.attribution;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Reads the install referrer string from a connected install referrer client.
 */
@DebugMetadata(c = "com.miderex.attribution.InstallReferrerRepository$onInstallReferrerSetupFinished$installReferrer$1", f = "InstallReferrerRepository.kt", l = {}, m = "invokeSuspend")
public final class InstallReferrerFetcher extends SuspendLambda implements Function2 {
  public final InstallReferrerClient client;

  public InstallReferrerFetcher(InstallReferrerClient client, Continuation completion) {
    super(2, completion);
    this.client = client;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    try {
      IntrinsicsKt.getCOROUTINE_SUSPENDED();
      // A failed start value is rethrown here, before the client is touched.
      ResultKt.throwOnFailure(result);
      final ReferrerDetails installReferrer = client.getInstallReferrer();
      // Null details give null instead of a NullPointerException; otherwise the string is whatever
      // the details object returns.
      return installReferrer != null ? installReferrer.getInstallReferrer() : null;
    } catch (Throwable throwable) {
      // sneakyThrow always throws, so this outer throw is never reached; it only lets the block
      // end without a return value.
      throw sneakyThrow(throwable);
    }
  }

  @Override
  public  Continuation create(Object value, Continuation completion) {
    Intrinsics.checkNotNullParameter(completion, "completion");
    return (Continuation)(new InstallReferrerFetcher(this.client, completion));
  }

  @Override
  public  Object invoke(Object receiver, Object continuation) {
    return ((InstallReferrerFetcher)this.create(receiver, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
  }

  // Rethrows checked exceptions such as RemoteException without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generic casts are erased at run time, so this cast checks nothing and the throwable is
    // rethrown exactly as caught, even a checked one.
    throw (T) thrown;
  }
}
