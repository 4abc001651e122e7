package app.proxy;

import android.content.Context;

import app.process.ProcessPool;

import com.miderex.core.model.Proxy;

/**
 * Same immutable bundle as ProxyQosConfig.
 */
public final class ProxyQosConfigCopy {
   public final Context context;
   public final ProcessPool processPool;
   public final Proxy proxy;

   public ProxyQosConfigCopy(Context context, ProcessPool processPool, Proxy proxy) {
      this.context = context;
      this.processPool = processPool;
      this.proxy = proxy;
   }
}
