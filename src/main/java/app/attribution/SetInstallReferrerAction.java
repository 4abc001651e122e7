/*
 * A suspend step that writes the install referrer held by a SetInstallReferrerContinuation into a
 * MutablePreferences under installReferrerKey. create binds the received value to a fresh copy as
 * the preferences to change. invoke runs that copy's invokeSuspend with Unit, so the write reaches
 * the copy's bound preferences rather than this object's field. The step never suspends and
 * returns Unit.
 */
package app.attribution;

import androidx.datastore.preferences.core.MutablePreferences;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Action to save install referrer value in preferences
 *
 * @property referrer Enclosing coroutine that holds the install referrer value
 */
@DebugMetadata(c = "com.miderex.attribution.PreferencesKeys$setInstallReferrer$1$1", f = "PreferencesKeys.kt", l = {}, m = "invokeSuspend")
public final class SetInstallReferrerAction extends SuspendLambda implements Function2 {
  // Filled in only by create; a value of another type fails the cast below, and null fails at the
  // set call.
  public Object preferences;

  public final SetInstallReferrerContinuation referrer;

  @Override
  public final Object invokeSuspend(Object result) {
    IntrinsicsKt.getCOROUTINE_SUSPENDED();
    // A failed start value is rethrown before anything is written.
    ResultKt.throwOnFailure(result);
    MutablePreferences mutablePreferences = (MutablePreferences) preferences;
    // referrer.referrer is read when the step runs, not when the action was built, so later
    // changes to it are stored.
    mutablePreferences.set(PreferencesKeys.installReferrerKey, referrer.referrer);
    return Unit.INSTANCE;
  }

  public SetInstallReferrerAction(SetInstallReferrerContinuation referrer, Continuation completion) {
    super(2, completion);
    this.referrer = referrer;
  }

  @Override
  public  Continuation create(Object value, Continuation completion) {
    Intrinsics.checkNotNullParameter(completion, "completion");
    final SetInstallReferrerAction action = new SetInstallReferrerAction(referrer, completion);
    action.preferences = value;
    return action;
  }

  @Override
  public  Object invoke(Object receiver, Object continuation) {
    return ((SetInstallReferrerAction)this.create(receiver, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
  }
}
