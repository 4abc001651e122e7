/*
 * Holds process-wide settings for the local tunnel. At class load it picks three random loopback
 * ports and builds the shared LocalSocketConfig from them and three fixed address strings. The
 * file getters each resolve one named file under AndroidNetHelper's data directory, cache it in a
 * static field and create its parent directory on first use. getDataDirs fills
 * AndroidNetHelper.dataDirs with candidate directories once and returns that list on later calls.
 */
package tunnel;

import android.content.Context;

import helper.AndroidNetHelper;
import helper.ContextHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

public final class FileHelper {

    /**
     * Cache shared by getAppPacketFile and getGoogleAdsFile, filled on the first call.
     */
    public static File appPacketFile;

    /**
     * Cache for getDnsProtectFile, set only after its parent directory exists.
     */
    public static File spareFile;

    public static File protectFile;

    /**
     * Cache behind getSockPath, which hands out the absolute path rather than the File.
     */
    public static File sockFile;

    public static File analyseFile;
    /**
     * Every member is static, so this instance carries no state.
     */
    public static final FileHelper INSTANCE = new FileHelper();

    /**
     * Loopback address of the local SOCKS5 server; its port becomes config.localSocks5Port.
     */
    public static InetSocketAddress localSocket;

    /**
     * Loopback address whose host and port become config's DNS host and port.
     */
    public static InetSocketAddress domainSocket;

    /**
     * Loopback address of the second SOCKS5 server, exposed through config's US getters.
     */
    public static InetSocketAddress usaSocket;

    public static LocalSocketConfig config;

    static {
        // ports are picked at random from fixed ranges
        Random.Default random = Random.Default;
        // nextInt(700) yields 0 to 699, so this port falls in 1300 to 1999, the domain port in
        // 5300 to 5999 and the US port in 1893 to 2592. The US range overlaps the local one from
        // 1893 to 1999, so those two ports can coincide.
        int localPort = random.nextInt(700) + 1300;
        localSocket = new InetSocketAddress("127.0.0.1", localPort);
        int domainPort = random.nextInt(700) + 5300;
        domainSocket = new InetSocketAddress("127.0.0.1", domainPort);
        int usaPort = random.nextInt(700) + 1893;
        usaSocket = new InetSocketAddress("127.0.0.1", usaPort);
        String localHost = localSocket.getHostString();
        Intrinsics.checkNotNullExpressionValue(localHost, "localSocket.hostString");
        int localSocks5Port = localSocket.getPort();
        String domainHost = domainSocket.getHostString();
        Intrinsics.checkNotNullExpressionValue(domainHost, "domainSocket.hostString");
        int domainSocketPort = domainSocket.getPort();
        String usaHost = usaSocket.getHostString();
        Intrinsics.checkNotNullExpressionValue(usaHost, "usaSocket.hostString");
        int usaSocketPort = usaSocket.getPort();
        // Argument order follows the constructor: SOCKS5 host and port, DNS host and port, then
        // the TUN, VPN-normal and VPN-DNS address strings, then the US SOCKS5 host and port.
        config = new LocalSocketConfig(localHost, localSocks5Port, domainHost, domainSocketPort, "172.19.0.2", "172.19.0.1", "10.20.211.1", usaHost, usaSocketPort);
    }

    /**
     * Equals localSocket.getPort(), since config was built from that socket.
     */
    public static int getLocalSocks5Port() {
        return config.localSocks5Port;
    }

    /**
     * Uses double-checked lazy init under the class lock. The first caller creates the File named
     * analyse in AndroidNetHelper's data directory and makes its parent directory if it is
     * missing, throwing IOException when mkdirs fails.
     */
    public static File getAnalyseFile(Context context) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        if (analyseFile == null) {
            synchronized (FileHelper.class) {
                if (analyseFile == null) {
                    AndroidNetHelper netHelper = AndroidNetHelper.instance;
                    File file = new File(netHelper.getDataDir(context), "analyse");
                    // The field is set before the directory check. If mkdirs fails and the
                    // exception is thrown, later calls see a non-null field and return the file
                    // without repeating the check.
                    analyseFile = file;
                    // make sure the parent directory exists
                    File parentFile = file.getParentFile();
                    boolean created = false;
                    // Nothing is created when the parent is null or already exists; only a missing
                    // parent reaches mkdirs.
                    if (!(parentFile != null && parentFile.exists())) {
                        File parentFile2 = file.getParentFile();
                        if (parentFile2 != null && !parentFile2.exists()) {
                            File parentFile3 = file.getParentFile();
                            if (parentFile3 != null) {
                                created = parentFile3.mkdirs();
                            }
                            if (!created) {
                                throw new IOException("Can't crate file in " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
        File file2 = analyseFile;
        Intrinsics.checkNotNull(file2);
        return file2;
    }

    /**
     * Same lazy setup as getAnalyseFile, for sock_path, but it returns the absolute path string.
     * The catch routes any IOException through rethrow, so it escapes without a throws clause.
     */
    public static String getSockPath(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            if (sockFile == null) {
                synchronized (FileHelper.class) {
                    if (sockFile == null) {
                        AndroidNetHelper netHelper = AndroidNetHelper.instance;
                        File file = new File(netHelper.getDataDir(context), "sock_path");
                        sockFile = file;
                        // make sure the parent directory exists
                        File parentFile = file.getParentFile();
                        boolean created = false;
                        if (!(parentFile != null && parentFile.exists())) {
                            File parentFile2 = file.getParentFile();
                            if (parentFile2 != null && !parentFile2.exists()) {
                                File parentFile3 = file.getParentFile();
                                if (parentFile3 != null) {
                                    created = parentFile3.mkdirs();
                                }
                                if (!created) {
                                    throw new IOException("Can't crate file in " + file.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
            File file2 = sockFile;
            Intrinsics.checkNotNull(file2);
            String absolutePath = file2.getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(absolutePath, "getFdFile(context).absolutePath");
            return absolutePath;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same lazy setup, for app_packet_path; an IOException from the directory check is thrown
     * undeclared through rethrow.
     */
    public static File getAppPacketFile(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            if (appPacketFile == null) {
                synchronized (FileHelper.class) {
                    if (appPacketFile == null) {
                        AndroidNetHelper netHelper = AndroidNetHelper.instance;
                        File file = new File(netHelper.getDataDir(context), "app_packet_path");
                        appPacketFile = file;
                        // make sure the parent directory exists
                        File parentFile = file.getParentFile();
                        boolean created = false;
                        if (!(parentFile != null && parentFile.exists())) {
                            File parentFile2 = file.getParentFile();
                            if (parentFile2 != null && !parentFile2.exists()) {
                                File parentFile3 = file.getParentFile();
                                if (parentFile3 != null) {
                                    created = parentFile3.mkdirs();
                                }
                                if (!created) {
                                    throw new IOException("Can't crate file in " + file.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
            File file2 = appPacketFile;
            Intrinsics.checkNotNull(file2);
            return file2;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Builds the candidate data directories into the shared AndroidNetHelper.dataDirs list on the
     * first call and returns that list. Once the list is non-empty, later calls return it
     * unchanged and build nothing.
     */
    public static List<File> getDataDirs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        AndroidNetHelper netHelper = AndroidNetHelper.instance;
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList<File> dataDirs = AndroidNetHelper.dataDirs;
        if (dataDirs == null || dataDirs.isEmpty()) {
            // Candidate order matters because a duplicate keeps the first position it appears in.
            // The order is the user's no_backup and package directories under the user-id path,
            // the context's no-backup dir, the same two paths for user 0, the /data/data no_backup
            // path, then the files dir.
            File file = new File("/data/user/" + netHelper.getUserId(context) + '/' + context.getPackageName() + "/no_backup");
            File file2 = new File("/data/user/" + netHelper.getUserId(context) + '/' + context.getPackageName());
            File file3 = context.getNoBackupFilesDir();
            File file4 = new File("/data/user/" + 0 + '/' + context.getPackageName() + "/no_backup");
            File file5 = new File("/data/user/" + 0 + '/' + context.getPackageName());
            File file6 = new File("/data/data/" + context.getPackageName() + "/no_backup");
            File file7 = context.getFilesDir();
            new ContextHelper(context);
            Intrinsics.checkNotNullExpressionValue(file3, "file3");
            Intrinsics.checkNotNullExpressionValue(file7, "file7");
            List<File> iterableList = CollectionsKt.listOf(new File[]{file, file2, file3, file4, file5, file6, file7});
            // keep one entry per absolute path
            HashSet<String> hashSet = new HashSet<>();
            ArrayList<File> arrayList = new ArrayList<>();
            for (File dir : iterableList) {
                if (hashSet.add(dir.getAbsolutePath())) {
                    arrayList.add(dir);
                }
            }
            dataDirs = AndroidNetHelper.dataDirs;
            // Appends to the shared list in place, so the next call finds it filled and returns
            // it.
            dataDirs.addAll(arrayList);
        }
        return dataDirs;
    }

    /**
     * Same lazy setup as getAnalyseFile, for protect_path; it declares IOException for when the
     * parent directory can't be made.
     */
    public static File getProtectFile(Context context) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        if (protectFile == null) {
            synchronized (FileHelper.class) {
                if (protectFile == null) {
                    AndroidNetHelper netHelper = AndroidNetHelper.instance;
                    File file = new File(netHelper.getDataDir(context), "protect_path");
                    protectFile = file;
                    // make sure the parent directory exists
                    File parentFile = file.getParentFile();
                    boolean created = false;
                    if (!(parentFile != null && parentFile.exists())) {
                        File parentFile2 = file.getParentFile();
                        if (parentFile2 != null && !parentFile2.exists()) {
                            File parentFile3 = file.getParentFile();
                            if (parentFile3 != null) {
                                created = parentFile3.mkdirs();
                            }
                            if (!created) {
                                throw new IOException("Can't crate file in " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
        File file2 = protectFile;
        Intrinsics.checkNotNull(file2);
        return file2;
    }

    /**
     * The file tun2socks asks through which connections go to the US SOCKS server: the app packet
     * file the ACL dispatcher listens on.
     */
    public static File getGoogleAdsFile(Context context) {
        // Shares the appPacketFile cache, so both getters return the same File object.
        return getAppPacketFile(context);
    }

    /**
     * A second protect file for the QoS test, so its protect worker does not take over the socket
     * file of the one that serves a running connection.
     */
    public static File getDnsProtectFile(Context context) {
        // Unlike the other getters, it always takes the class lock. It sets spareFile only once
        // the parent directory exists or has been made, so a failed mkdirs leaves the field null
        // and the next call tries again.
        synchronized (FileHelper.class) {
            if (spareFile == null) {
                File file = new File(AndroidNetHelper.instance.getDataDir(context), "dns_protect_path");
                File parentFile = file.getParentFile();
                // Short-circuit evaluation means mkdirs runs only for a parent that is non-null
                // and missing.
                if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                    throw rethrow(new IOException("Can't crate file in " + file.getAbsolutePath()));
                }
                spareFile = file;
            }
            return spareFile;
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so a checked exception passes
        // through undeclared. The method never returns, and callers write throw rethrow(...) so
        // that flow analysis sees the statement end.
        throw (T) thrown;
    }
}
