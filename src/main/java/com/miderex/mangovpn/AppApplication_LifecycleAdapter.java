package com.miderex.mangovpn;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Routes lifecycle events to AppApplication: ON_STOP calls onAppBackgrounded and ON_START calls
 * onAppForegrounded; other events and onAny calls do nothing.
 */
public class AppApplication_LifecycleAdapter implements GeneratedAdapter {
    public final AppApplication mReceiver;

    public AppApplication_LifecycleAdapter(AppApplication mReceiver) {
        this.mReceiver = mReceiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_STOP) {
                // When a logger is given, the method runs only if logger.approveCall approves the name,
                // which keeps it from being called twice for one event.
                if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                    mReceiver.onAppBackgrounded();
                }
                return;
            }

            if (event == Lifecycle.Event.ON_START) {
                if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                    mReceiver.onAppForegrounded();
                }
                return;
            }

        }

    }
}
