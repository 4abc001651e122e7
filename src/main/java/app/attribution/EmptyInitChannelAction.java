/*
 * A two-argument suspend function that ignores its receiver and completes with null without ever
 * suspending. invoke makes a fresh copy through create, which keeps nothing of the value it is
 * given, then runs that copy's invokeSuspend with Unit as the start value.
 */
package app.attribution;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Suspend lambda used during channel initialization that yields null
 */
@DebugMetadata(c = "com.miderex.attribution.ChannelRepository$initChannel$bundle$1$1$1", f = "ChannelRepository.kt", l = {}, m = "invokeSuspend")
public final class EmptyInitChannelAction extends SuspendLambda implements Function2 {
  public EmptyInitChannelAction(Continuation completion) {
    super(2, completion);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    IntrinsicsKt.getCOROUTINE_SUSPENDED();
    // A failed Result passed in is rethrown here, so a failure reaches the caller as an exception
    // instead of becoming a null result.
    ResultKt.throwOnFailure(result);
    return null;
  }

  @Override
  public  Continuation create(Object value, Continuation completion) {
    Intrinsics.checkNotNullParameter(completion, "completion");
    return (Continuation)(new EmptyInitChannelAction(completion));
  }

  @Override
  public  Object invoke(Object receiver, Object continuation) {
    return ((EmptyInitChannelAction)this.create(receiver, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
  }
}
