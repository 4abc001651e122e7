/*
 * Builds the command line for a native client binary from the app's native library directory and a
 * Proxy's settings. start launches it through a ProcessPool under a fixed process name with a
 * restart callback. command and RESTART are package-visible, so ProxyQosConfigCopy reuses them
 * with a different port and name.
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

public final class ProxyQosConfig {
   public final Context context;
   public final ProcessPool processPool;
   public final Proxy proxy;

   public ProxyQosConfig(Context context, ProcessPool processPool, Proxy proxy) {
      this.context = context;
      this.processPool = processPool;
      this.proxy = proxy;
   }

   /**
    * Starts the local SOCKS5 client (libabcd.so) for the proxy on the US SOCKS5 port (ACL dispatch); the pool restarts it.
    */
   public void start() throws IOException {
      // The port comes from FileHelper.config.localUSSocks5Port and is read on each start call.
      processPool.startProcess("libabcd.so-us", command(context, proxy, FileHelper.config.localUSSocks5Port), context, RESTART);
   }

   // Nothing to redo when the pool restarts the client.
   static final Function1<Continuation<? super Unit>, Object> RESTART = continuation -> Unit.INSTANCE;

   /** The arguments the drop-rate server's probe passes too, with the port it listens on. */
   static List<String> command(Context context, Proxy proxy, int port) throws IOException {
      String lib = context.getApplicationInfo().nativeLibraryDir;
      // The list is wrapped in an ArrayList because Arrays.asList is fixed-size and optional flags
      // are added below. A null server, password or method becomes an empty string. With no
      // options set, the list has 22 entries.
      List<String> cmd = new ArrayList<>(Arrays.asList(new File(lib, "libabcd.so").getAbsolutePath(),
            "-p", String.valueOf(proxy.getPort()),
            "-s", proxy.getServer() == null ? "" : proxy.getServer(),
            "-k", proxy.getPassword() == null ? "" : proxy.getPassword(),
            "-m", proxy.getMethod() == null ? "" : proxy.getMethod(),
            "-b", "127.0.0.1",
            "-l", String.valueOf(port),
            "-t", "60",
            "-u",
            "--protect_path", FileHelper.INSTANCE.getProtectFile(context).getAbsolutePath(),
            "-V",
            "-D",
            "--mtu", "1500"));
      if (proxy.getOFlag()) cmd.add("-O");
      // Each enabled plugin appends four entries, with the ff pair first; with both plugins and -O
      // enabled, the list reaches 31 entries.
      if (proxy.getFfPlugin()) {
         cmd.addAll(Arrays.asList("--plugin", new File(lib, "libff.so").getAbsolutePath(), "--plugin-opts", proxy.getFfPluginOpts()));
      }
      if (proxy.getVvPlugin()) {
         cmd.addAll(Arrays.asList("--plugin", new File(lib, "libvv.so").getAbsolutePath(), "--plugin-opts", proxy.getVvPluginOpts()));
      }
      return cmd;
   }
}
