/*
 * A suspend step that stores the sub-channel held by a SaveSubChannelContinuation into a
 * MutablePreferences under subChannelKey. create makes a fresh copy and binds the received value
 * to it as the preferences to edit. invoke runs that copy with Unit, so the write goes to the
 * copy's bound preferences and this object's field stays as it was. The step never suspends and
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
 * Action to save install sub-channel value in preferences
 *
 * @property subChannel Enclosing coroutine that holds the install sub-channel value
 */
@DebugMetadata(c = "com.miderex.attribution.PreferencesKeys$saveInstallSubChannel$1$1", f = "PreferencesKeys.kt", l = {}, m = "invokeSuspend")
public final class SaveInstallSubChannelAction extends SuspendLambda implements Function2 {
  // Assigned only by create; anything but MutablePreferences fails the cast below, and null fails
  // when set is called.
  public Object preferences;

  public final SaveSubChannelContinuation subChannel;

  @Override
  public final Object invokeSuspend(Object result) {
    IntrinsicsKt.getCOROUTINE_SUSPENDED();
    // A failed start value is rethrown here, so no write happens.
    ResultKt.throwOnFailure(result);
    MutablePreferences mutablePreferences = (MutablePreferences) preferences;
    // subChannel.subChannel is read at run time, so the stored value is whatever that field holds
    // when the step runs.
    mutablePreferences.set(PreferencesKeys.subChannelKey, subChannel.subChannel);
    return Unit.INSTANCE;
  }

  public SaveInstallSubChannelAction(SaveSubChannelContinuation subChannel, Continuation completion) {
    super(2, completion);
    this.subChannel = subChannel;
  }

  @Override
  public  Continuation create(Object value, Continuation completion) {
    Intrinsics.checkNotNullParameter(completion, "completion");
    final SaveInstallSubChannelAction action = new SaveInstallSubChannelAction(subChannel, completion);
    action.preferences = value;
    return action;
  }

  @Override
  public  Object invoke(Object receiver, Object continuation) {
    return ((SaveInstallSubChannelAction)this.create(receiver, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
  }
}
