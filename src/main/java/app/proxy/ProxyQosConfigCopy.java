/*
 * Starts the same native client as ProxyQosConfig, built by its shared command method and
 * restarted with its RESTART callback, but on FileHelper.config.localSocks5Port and under the
 * plain process name.
 */
package app.proxy;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import tunnel.FileHelper;

import app.process.ProcessPool;

import com.miderex.core.model.Proxy;

public final class ProxyQosConfigCopy {
   public final Context context;
   public final ProcessPool processPool;
   public final Proxy proxy;

   public ProxyQosConfigCopy(Context context, ProcessPool processPool, Proxy proxy) {
      this.context = context;
      this.processPool = processPool;
      this.proxy = proxy;
   }

   /**
    * Starts the local SOCKS5 client (libabcd.so) for the proxy on the main SOCKS5 port; the pool restarts it.
    */
   public void start() throws IOException {
      // The port is read from the config on each call, so a changed value takes effect at the next
      // start.
      processPool.startProcess("libabcd.so", ProxyQosConfig.command(context, proxy, FileHelper.config.localSocks5Port), context, ProxyQosConfig.RESTART);
   }
}
