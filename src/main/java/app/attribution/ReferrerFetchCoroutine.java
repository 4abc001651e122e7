/*
 * A suspend lambda, written as a Java class, that makes one call: repository.readInstallReferrer
 * with the response code and the callback's client and channel. invoke builds a fresh instance for
 * each start and runs it. invokeSuspend is a two-step state machine in label. Step 0 starts the
 * read and returns the suspended marker if the read suspends. Step 1 is the resumption and only
 * rethrows a failure. Any other label means resume was called before invoke.
 */
package app.attribution;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * The coroutine InstallReferrerCallback starts when the referrer connection is set up: reads the
 * referrer for the response code and hands it to the callback's channel.
 */
public final class ReferrerFetchCoroutine extends SuspendLambda
    implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
  private final InstallReferrerCallback callback;

  private final int response;

  private int label;

  public ReferrerFetchCoroutine(InstallReferrerCallback callback, int response,
      Continuation completion) {
    super(2, completion);
    this.callback = callback;
    this.response = response;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object invokeSuspend(Object result) {
    Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
    switch (label) {
      case 0:
        ResultKt.throwOnFailure(result);
        label = 1;
        // label becomes 1 before the call, so a resumption after suspension lands in case 1
        // instead of starting the read again.
        if (callback.repository.readInstallReferrer(response, callback.client, callback.channel, this)
            == suspended) {
          return suspended;
        }
        break;
      case 1:
        ResultKt.throwOnFailure(result);
        break;
      default:
        throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
    }
    return Unit.INSTANCE;
  }

  @Override
  public Continuation create(Object value, Continuation completion) {
    return (Continuation) (new ReferrerFetchCoroutine(callback, response, completion));
  }

  @Override
  public Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
    return ((ReferrerFetchCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
  }
}
