package app.proxy;

import android.content.Context;

import app.process.ProcessPool;

import com.miderex.core.model.Proxy;

/**
 * Immutable bundle of context, process pool and proxy.
 */
public final class ProxyQosConfig {
   public final Context context;
   public final ProcessPool processPool;
   public final Proxy proxy;

   public ProxyQosConfig(Context context, ProcessPool processPool, Proxy proxy) {
      this.context = context;
      this.processPool = processPool;
      this.proxy = proxy;
   }
}
