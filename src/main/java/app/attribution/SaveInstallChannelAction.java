/*
 * A suspend step that writes the channel held by a SaveInstallChannelCoroutine into a
 * MutablePreferences under channelKey. create binds the value it receives to a fresh copy as the
 * preferences to edit. invoke runs that copy's invokeSuspend with Unit, so the write lands in the
 * copy's bound preferences, not in this object's field. The step never suspends and returns Unit.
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
 * Action to save install channel value in preferences
 *
 * @property channel Enclosing coroutine that holds the install channel value
 */
@DebugMetadata(c = "com.miderex.attribution.PreferencesKeys$saveInstallChannel$1$1", f = "PreferencesKeys.kt", l = {}, m = "invokeSuspend")
public final class SaveInstallChannelAction extends SuspendLambda implements Function2 {
  // Set only by create; a value that is not MutablePreferences fails the cast below, and null
  // fails on the set call.
  public Object preferences;

  public final SaveInstallChannelCoroutine channel;

  @Override
  public final Object invokeSuspend(Object result) {
    IntrinsicsKt.getCOROUTINE_SUSPENDED();
    // A failed start value is rethrown here, before any preference is written.
    ResultKt.throwOnFailure(result);
    MutablePreferences mutablePreferences = (MutablePreferences) preferences;
    // channel.channel is read when the step runs, so it stores the value held then, not the value
    // at construction.
    mutablePreferences.set(PreferencesKeys.channelKey, channel.channel);
    return Unit.INSTANCE;
  }

  public SaveInstallChannelAction(SaveInstallChannelCoroutine channel, Continuation completion) {
    super(2, completion);
    this.channel = channel;
  }

  @Override
  public  Continuation create(Object value, Continuation completion) {
    Intrinsics.checkNotNullParameter(completion, "completion");
    final SaveInstallChannelAction action = new SaveInstallChannelAction(channel, completion);
    action.preferences = value;
    return action;
  }

  @Override
  public  Object invoke(Object receiver, Object continuation) {
    return ((SaveInstallChannelAction)this.create(receiver, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
  }
}
