/*
 * Defines the cross-process contract between a VPN service and its clients over Android Binder:
 * one interface of 29 calls that query connection state, edit app, route and DNS lists, manage
 * proxies and callbacks, and start or stop the tunnel. VpnServiceStub is the service-side base
 * class; its onTransact switches on the transaction code, reads the arguments from the incoming
 * Parcel, calls the abstract method a subclass implements, and writes a status marker and the
 * result into the reply. VpnServiceProxy is the client side; each method writes the interface
 * token and its arguments in a fixed order, sends a blocking transact, and then reads the status
 * and result, or hands the call to sDefaultImpl when the remote end does not handle the code.
 * Callers obtain an instance through asInterface, which returns the local object in the same
 * process and a proxy otherwise. The only state shared across calls is the static sDefaultImpl;
 * each proxy call obtains and recycles its own two Parcels.
 */
package app.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miderex.core.model.Proxy;
import com.miderex.core.model.ProxyHostConfig;
import com.miderex.core.model.RealTimeTrafficLog;

import java.util.List;

/**
 * Every method declares RemoteException because a proxied call can fail in the binder layer. On
 * the wire, booleans travel as an int (1 or 0), string lists with writeStringList, and Proxy lists
 * with writeTypedList; a same-process caller reaching the stub through asInterface calls these
 * methods directly with no Parcel involved.
 */
public interface VpnServiceInterface extends IInterface {
    boolean addAllowedApps(List<String> list) throws RemoteException;

    /**
     * The int goes on the wire before the list, and the stub reads them back in that same order.
     */
    boolean addBypassRoute(int i, List<String> list) throws RemoteException;

    /**
     * A null Proxy is allowed: the proxy writes a 0 presence flag instead of the object, and the
     * stub passes null on to the implementation.
     */
    int addProxy(Proxy proxy) throws RemoteException;

    boolean addRoutes(List<String> list) throws RemoteException;

    int getErrorCode() throws RemoteException;

    String getProfileName() throws RemoteException;

    int getProtocol() throws RemoteException;

    String getServerName() throws RemoteException;

    int getState2() throws RemoteException;

    /**
     * The only call with a long result, carried by writeLong on the service side and readLong on
     * the client side.
     */
    long getTrafficBytes() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isDomainBlocked(String str) throws RemoteException;

    boolean isEnabled() throws RemoteException;

    boolean isPaused() throws RemoteException;

    boolean isProxyAllowed(String str) throws RemoteException;

    boolean isRunning() throws RemoteException;

    /**
     * Only the callback's binder crosses the process boundary; the service side receives a wrapper
     * rebuilt from that binder, not the caller's object.
     */
    void registerCallback(VpnServiceCallback vpnServiceCallback) throws RemoteException;

    boolean removeAllowedApps(List<String> list) throws RemoteException;

    void setAlias(String str) throws RemoteException;

    void setAutoReconnect(boolean z) throws RemoteException;

    boolean setDnsServers(List<String> list) throws RemoteException;

    /**
     * The two flags are sent as two ints in parameter order; the stub assigns the first int read
     * to the first parameter.
     */
    void setFlags(boolean z, boolean z2) throws RemoteException;

    void stopVpn(int i) throws RemoteException;

    void setProxyGroup(String str, List<Proxy> list) throws RemoteException;

    void setSessionRules(String str, List<String> list) throws RemoteException;

    void setSplitTunnel(List<String> list, List<String> list2, boolean z) throws RemoteException;

    /**
     * The two object arguments may be null; each is preceded by a 1 or 0 presence flag, while the
     * list and the boolean are written without one.
     */
    void startVpn(RealTimeTrafficLog realTimeTrafficLog, List<Proxy> list, boolean z, ProxyHostConfig proxyHostConfig) throws RemoteException;

    void replaceOtherVpn() throws RemoteException;

    void unregisterCallback(VpnServiceCallback vpnServiceCallback) throws RemoteException;

    /**
     * Service-side base: a subclass supplies the 29 interface methods, and this class turns
     * incoming transactions into calls on them. The instance itself is the Binder handed out to
     * clients.
     */
    public static abstract class VpnServiceStub extends Binder implements VpnServiceInterface {
        /**
         * Interface token: the proxy writes it at the front of every request, enforceInterface
         * checks it on arrival, and attachInterface and queryLocalInterface use it as the lookup
         * key, so both sides must hold the identical string.
         */
        private static final String DESCRIPTOR = "com.miderex.core.IVpnServiceInterface";
        /**
         * Transaction codes are wire protocol. The stub and the proxy both take them from these
         * constants, so a code changed here must also be changed in any separately built client.
         */
        static final int TRANSACTION_addAllowedApps = 18;
        static final int TRANSACTION_addBypassRoute = 29;
        static final int TRANSACTION_addProxy = 21;
        static final int TRANSACTION_addRoutes = 14;
        static final int TRANSACTION_getErrorCode = 2;
        static final int TRANSACTION_getProfileName = 7;
        static final int TRANSACTION_getProtocol = 6;
        static final int TRANSACTION_getServerName = 5;
        static final int TRANSACTION_getState2 = 4;
        static final int TRANSACTION_getTrafficBytes = 22;
        static final int TRANSACTION_isConnected = 17;
        static final int TRANSACTION_isDomainBlocked = 11;
        static final int TRANSACTION_isEnabled = 3;
        static final int TRANSACTION_isPaused = 15;
        static final int TRANSACTION_isProxyAllowed = 13;
        static final int TRANSACTION_isRunning = 1;
        static final int TRANSACTION_registerCallback = 9;
        static final int TRANSACTION_removeAllowedApps = 12;
        static final int TRANSACTION_setAlias = 20;
        static final int TRANSACTION_setAutoReconnect = 26;
        static final int TRANSACTION_setDnsServers = 16;
        static final int TRANSACTION_setFlags = 28;
        static final int TRANSACTION_stopVpn = 25;
        static final int TRANSACTION_setProxyGroup = 10;
        static final int TRANSACTION_setSessionRules = 19;
        static final int TRANSACTION_setSplitTunnel = 27;
        static final int TRANSACTION_startVpn = 24;
        static final int TRANSACTION_replaceOtherVpn = 23;
        static final int TRANSACTION_unregisterCallback = 8;

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface find it in the
         * same process; without this call asInterface would wrap even a local stub in a proxy and
         * send every call through Parcels.
         */
        public VpnServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Converts a binder received from binding to the service into something callers can
         * invoke.
         */
        public static VpnServiceInterface asInterface(IBinder iBinder) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before use.
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // In the same process the registered stub is returned and calls skip parceling
            // entirely; otherwise a new VpnServiceProxy is built on each call, so two calls with
            // the same binder give two distinct proxy objects that share one remote.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof VpnServiceInterface)) ? new VpnServiceProxy(iBinder) : (VpnServiceInterface) queryLocalInterface;
        }

        /**
         * Returns whatever was assigned to the static VpnServiceProxy.sDefaultImpl, which is null
         * until something sets it; proxies consult it only when a transact returns false.
         */
        public static VpnServiceInterface getDefaultImpl() {
            return VpnServiceProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself rather than a separate object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Interface transaction: reply with the descriptor
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Scratch booleans shared by several cases. Only one case runs per call, so no value
            // carries between calls: z starts false and is set by setSplitTunnel and setFlags,
            // while z2 starts true and is cleared by setAutoReconnect.
            boolean z = false;
            boolean z2 = true;
            switch (code) {
                case TRANSACTION_isRunning:
                    // Reads the token the proxy wrote with writeInterfaceToken and throws
                    // SecurityException if it differs from DESCRIPTOR, so a Parcel meant for
                    // another interface is never decoded as arguments.
                    data.enforceInterface(DESCRIPTOR);
                    boolean isRunning = isRunning();
                    // The reply layout is a status marker followed by the result, and the proxy's
                    // readException consumes the marker first. If isRunning throws, these writes
                    // are skipped and the binder framework writes the exception into the reply
                    // instead.
                    reply.writeNoException();
                    // A boolean becomes 1 or 0; the proxy treats any nonzero int as true.
                    reply.writeInt(isRunning ? 1 : 0);
                    return true;
                case TRANSACTION_getErrorCode:
                    data.enforceInterface(DESCRIPTOR);
                    int errorCode = getErrorCode();
                    reply.writeNoException();
                    reply.writeInt(errorCode);
                    return true;
                case TRANSACTION_isEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean isEnabled = isEnabled();
                    reply.writeNoException();
                    reply.writeInt(isEnabled ? 1 : 0);
                    return true;
                case TRANSACTION_getState2:
                    data.enforceInterface(DESCRIPTOR);
                    int state2 = getState2();
                    reply.writeNoException();
                    reply.writeInt(state2);
                    return true;
                case TRANSACTION_getServerName:
                    data.enforceInterface(DESCRIPTOR);
                    String serverName = getServerName();
                    reply.writeNoException();
                    // The server name may be null; writeString and readString carry null across
                    // unchanged.
                    reply.writeString(serverName);
                    return true;
                case TRANSACTION_getProtocol:
                    data.enforceInterface(DESCRIPTOR);
                    int protocol = getProtocol();
                    reply.writeNoException();
                    reply.writeInt(protocol);
                    return true;
                case TRANSACTION_getProfileName:
                    data.enforceInterface(DESCRIPTOR);
                    String profileName = getProfileName();
                    reply.writeNoException();
                    reply.writeString(profileName);
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The binder read here is turned into a callback object by the callback type's
                    // own asInterface before unregisterCallback sees it, so matching against a
                    // registered callback has to work from that wrapper.
                    unregisterCallback(VpnServiceCallback.VpnServiceCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The same conversion as for unregister. Each call produces a fresh wrapper,
                    // so the implementation should identify a callback by its binder rather than
                    // by the wrapper object.
                    registerCallback(VpnServiceCallback.VpnServiceCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setProxyGroup:
                    data.enforceInterface(DESCRIPTOR);
                    // The name is read first and the Proxy list second, matching the proxy's
                    // writeString followed by writeTypedList; Java evaluates the arguments left to
                    // right, which fixes this order.
                    setProxyGroup(data.readString(), data.createTypedArrayList(Proxy.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isDomainBlocked:
                    data.enforceInterface(DESCRIPTOR);
                    boolean isDomainBlocked = isDomainBlocked(data.readString());
                    reply.writeNoException();
                    reply.writeInt(isDomainBlocked ? 1 : 0);
                    return true;
                case TRANSACTION_removeAllowedApps:
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList builds a new list from the count-prefixed strings the
                    // proxy wrote; a null list sent by the client arrives here as null.
                    boolean removeAllowedApps = removeAllowedApps(data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeInt(removeAllowedApps ? 1 : 0);
                    return true;
                case TRANSACTION_isProxyAllowed:
                    data.enforceInterface(DESCRIPTOR);
                    boolean isProxyAllowed = isProxyAllowed(data.readString());
                    reply.writeNoException();
                    reply.writeInt(isProxyAllowed ? 1 : 0);
                    return true;
                case TRANSACTION_addRoutes:
                    data.enforceInterface(DESCRIPTOR);
                    boolean addRoutes = addRoutes(data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeInt(addRoutes ? 1 : 0);
                    return true;
                case TRANSACTION_isPaused:
                    data.enforceInterface(DESCRIPTOR);
                    boolean isPaused = isPaused();
                    reply.writeNoException();
                    reply.writeInt(isPaused ? 1 : 0);
                    return true;
                case TRANSACTION_setDnsServers:
                    data.enforceInterface(DESCRIPTOR);
                    boolean dnsServers = setDnsServers(data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeInt(dnsServers ? 1 : 0);
                    return true;
                case TRANSACTION_isConnected:
                    data.enforceInterface(DESCRIPTOR);
                    boolean isConnected = isConnected();
                    reply.writeNoException();
                    reply.writeInt(isConnected ? 1 : 0);
                    return true;
                case TRANSACTION_addAllowedApps:
                    data.enforceInterface(DESCRIPTOR);
                    boolean addAllowedApps = addAllowedApps(data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeInt(addAllowedApps ? 1 : 0);
                    return true;
                case TRANSACTION_setSessionRules:
                    data.enforceInterface(DESCRIPTOR);
                    // String first, then list, mirroring setSessionRules in the proxy.
                    setSessionRules(data.readString(), data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setAlias:
                    data.enforceInterface(DESCRIPTOR);
                    setAlias(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addProxy:
                    data.enforceInterface(DESCRIPTOR);
                    // The presence flag is read before the object. For example, a leading 1 makes
                    // Proxy.CREATOR read the fields that follow, while a leading 0 means nothing
                    // follows and null is passed on.
                    int addProxy = addProxy(data.readInt() != 0 ? Proxy.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    // The implementation's int result is returned to the caller unchanged.
                    reply.writeInt(addProxy);
                    return true;
                case TRANSACTION_getTrafficBytes:
                    data.enforceInterface(DESCRIPTOR);
                    long trafficBytes = getTrafficBytes();
                    reply.writeNoException();
                    // Written as a long so the proxy's readLong consumes exactly these 8 bytes.
                    reply.writeLong(trafficBytes);
                    return true;
                case TRANSACTION_replaceOtherVpn:
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no arguments; the token is the only content of the request.
                    replaceOtherVpn();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startVpn:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are evaluated left to right, so the reads follow the wire order:
                    // flag and log, Proxy list, boolean int, flag and config. For example,
                    // startVpn(null, list, true, cfg) arrives as 0, list, 1, 1, cfg fields, which
                    // decodes to null, list, true and cfg.
                    startVpn(data.readInt() != 0 ? RealTimeTrafficLog.CREATOR.createFromParcel(data) : null, data.createTypedArrayList(Proxy.CREATOR), data.readInt() != 0, data.readInt() != 0 ? ProxyHostConfig.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopVpn:
                    data.enforceInterface(DESCRIPTOR);
                    // The int is passed through as is; no range is checked here.
                    stopVpn(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setAutoReconnect:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int leaves z2 true, so 1 and 7 both enable it; only 0 turns it
                    // off.
                    if (data.readInt() == 0) {
                        z2 = false;
                    }
                    setAutoReconnect(z2);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setSplitTunnel:
                    data.enforceInterface(DESCRIPTOR);
                    List<String> createStringArrayList = data.createStringArrayList();
                    List<String> createStringArrayList2 = data.createStringArrayList();
                    // Both lists are read before the flag because the proxy writes list, list2 and
                    // then the int; z stays false unless that int is nonzero.
                    if (data.readInt() != 0) {
                        z = true;
                    }
                    setSplitTunnel(createStringArrayList, createStringArrayList2, z);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setFlags:
                    data.enforceInterface(DESCRIPTOR);
                    // The first int goes to z3 and the second to z, so swapping these reads would
                    // swap the two flags passed to setFlags.
                    boolean z3 = data.readInt() != 0;
                    if (data.readInt() != 0) {
                        z = true;
                    }
                    setFlags(z3, z);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addBypassRoute:
                    data.enforceInterface(DESCRIPTOR);
                    // Held in locals so the int is read before the list, matching the proxy's
                    // write order.
                    int readInt = data.readInt();
                    List<String> createStringArrayList3 = data.createStringArrayList();
                    boolean addBypassRoute = addBypassRoute(readInt, createStringArrayList3);
                    reply.writeNoException();
                    reply.writeInt(addBypassRoute ? 1 : 0);
                    return true;
                default:
                    // Codes outside 1 to 29 go to Binder.onTransact, which returns false for codes
                    // it does not handle; the proxy sees that false from transact and may fall
                    // back to sDefaultImpl.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that forwards every call over mRemote; besides the remote
         * binder it keeps no per-instance state.
         */
        public static class VpnServiceProxy implements VpnServiceInterface {
            /**
             * Shared by every proxy in the process and used only when a transact returns false;
             * nothing in this class assigns it.
             */
            public static VpnServiceInterface sDefaultImpl;
            /**
             * The service's binder; each method sends its request through this object.
             */
            public IBinder mRemote;

            public VpnServiceProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this proxy inside another Parcel sends the
                // service's binder rather than the proxy itself.
                return this.mRemote;
            }

            @Override
            public boolean isRunning() throws RemoteException {
                // Defaults to false and becomes true only if the reply int is nonzero.
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // transact returns false when the remote end did not handle the code; only
                    // then, and only when a default implementation is set, does the call go to
                    // that implementation instead of the reply.
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_isRunning, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().isRunning();
                    }
                    // Rethrows any exception the service side wrote in place of the result; the
                    // result int is read only when the status says none occurred.
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    // Recycling in finally returns both Parcels to the pool on every exit, whether
                    // by normal return, by fallback or by an exception from readException. Neither
                    // Parcel may be used after this point.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public int getErrorCode() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The inverse form of the check in isRunning: the reply is read when transact
                    // succeeded or no default exists, and only a false transact with a default set
                    // delegates.
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_getErrorCode, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readInt();
                    }
                    return VpnServiceStub.getDefaultImpl().getErrorCode();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_isEnabled, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().isEnabled();
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public int getState2() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_getState2, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                        // The state value is the raw int the service wrote; no mapping is applied
                        // here.
                        return obtain2.readInt();
                    }
                    return VpnServiceStub.getDefaultImpl().getState2();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getServerName() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_getServerName, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                        // May return null when the service sent a null name.
                        return obtain2.readString();
                    }
                    return VpnServiceStub.getDefaultImpl().getServerName();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public int getProtocol() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_getProtocol, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                        // The protocol is passed back as the raw int from the service.
                        return obtain2.readInt();
                    }
                    return VpnServiceStub.getDefaultImpl().getProtocol();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getProfileName() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_getProfileName, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                        // Read with readString to match the service's writeString.
                        return obtain2.readString();
                    }
                    return VpnServiceStub.getDefaultImpl().getProfileName();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void unregisterCallback(VpnServiceCallback vpnServiceCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // A null callback writes a null binder instead of calling asBinder on null.
                    obtain.writeStrongBinder(vpnServiceCallback != null ? vpnServiceCallback.asBinder() : null);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_unregisterCallback, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        // Delegation passes the original callback object, not its binder.
                        VpnServiceStub.getDefaultImpl().unregisterCallback(vpnServiceCallback);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void registerCallback(VpnServiceCallback vpnServiceCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The callback's binder is what the service later uses to reach back into this
                    // process.
                    obtain.writeStrongBinder(vpnServiceCallback != null ? vpnServiceCallback.asBinder() : null);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_registerCallback, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        VpnServiceStub.getDefaultImpl().registerCallback(vpnServiceCallback);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setProxyGroup(String str, List<Proxy> list) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    obtain.writeString(str);
                    // writeTypedList writes the element count and then each Proxy through its own
                    // writeToParcel; the stub rebuilds them with Proxy.CREATOR.
                    obtain.writeTypedList(list);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_setProxyGroup, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        // The fallback receives the caller's own list instead of a decoded copy.
                        VpnServiceStub.getDefaultImpl().setProxyGroup(str, list);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean isDomainBlocked(String str) throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The domain string is the only argument after the token.
                    obtain.writeString(str);
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_isDomainBlocked, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().isDomainBlocked(str);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean removeAllowedApps(List<String> list) throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // Written as a count followed by each string; the stub reads it back with
                    // createStringArrayList.
                    obtain.writeStringList(list);
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_removeAllowedApps, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().removeAllowedApps(list);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean isProxyAllowed(String str) throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The queried string travels the same way as in isDomainBlocked.
                    obtain.writeString(str);
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_isProxyAllowed, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().isProxyAllowed(str);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean addRoutes(List<String> list) throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // Same list encoding as removeAllowedApps.
                    obtain.writeStringList(list);
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_addRoutes, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().addRoutes(list);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean isPaused() throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // Delegates only when the service did not handle the code and a default
                    // implementation is set.
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_isPaused, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().isPaused();
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean setDnsServers(List<String> list) throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // Each DNS entry is sent as a string; their format is not checked here.
                    obtain.writeStringList(list);
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_setDnsServers, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().setDnsServers(list);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // Same boolean decoding as isRunning: any nonzero reply int means true.
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_isConnected, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().isConnected();
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean addAllowedApps(List<String> list) throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The list is sent with writeStringList, as in removeAllowedApps.
                    obtain.writeStringList(list);
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_addAllowedApps, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().addAllowedApps(list);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setSessionRules(String str, List<String> list) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The name goes first and the rule list second, the order in which the stub
                    // reads them.
                    obtain.writeString(str);
                    obtain.writeStringList(list);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_setSessionRules, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        VpnServiceStub.getDefaultImpl().setSessionRules(str, list);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setAlias(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // A null alias is written and delivered as null.
                    obtain.writeString(str);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_setAlias, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        VpnServiceStub.getDefaultImpl().setAlias(str);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public int addProxy(Proxy proxy) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // Writes 1 followed by the object's fields, or 0 alone when proxy is null; the
                    // stub reads this flag to decide whether to create a Proxy.
                    if (proxy != null) {
                        obtain.writeInt(1);
                        proxy.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_addProxy, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readInt();
                    }
                    // Delegation hands over the original Proxy object, not one rebuilt from the
                    // Parcel.
                    return VpnServiceStub.getDefaultImpl().addProxy(proxy);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public long getTrafficBytes() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_getTrafficBytes, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                        // readLong pairs with the service's writeLong so all 64 bits come back.
                        return obtain2.readLong();
                    }
                    return VpnServiceStub.getDefaultImpl().getTrafficBytes();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void replaceOtherVpn() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The request holds only the token, since the call has no arguments.
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_replaceOtherVpn, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        VpnServiceStub.getDefaultImpl().replaceOtherVpn();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void startVpn(RealTimeTrafficLog realTimeTrafficLog, List<Proxy> list, boolean z, ProxyHostConfig proxyHostConfig) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // Presence flag then fields, so the stub can tell a null log from a present
                    // one.
                    if (realTimeTrafficLog != null) {
                        obtain.writeInt(1);
                        realTimeTrafficLog.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // The Proxy list carries no extra flag; writeTypedList encodes null itself.
                    obtain.writeTypedList(list);
                    // The boolean sits between the list and the config flag, which is where the
                    // stub reads it.
                    obtain.writeInt(z ? 1 : 0);
                    if (proxyHostConfig != null) {
                        obtain.writeInt(1);
                        proxyHostConfig.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Blocks until the service has run startVpn, so an exception thrown there
                    // surfaces here through readException.
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_startVpn, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        VpnServiceStub.getDefaultImpl().startVpn(realTimeTrafficLog, list, z, proxyHostConfig);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void stopVpn(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The int is sent unchanged; the stub reads it back with readInt.
                    obtain.writeInt(i);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_stopVpn, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        VpnServiceStub.getDefaultImpl().stopVpn(i);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setAutoReconnect(boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // Encoded as 1 or 0; on the service side only 0 turns the setting off.
                    obtain.writeInt(z ? 1 : 0);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_setAutoReconnect, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        VpnServiceStub.getDefaultImpl().setAutoReconnect(z);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setSplitTunnel(List<String> list, List<String> list2, boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The order list, list2, flag must match the stub, which reads both lists
                    // before the int.
                    obtain.writeStringList(list);
                    obtain.writeStringList(list2);
                    obtain.writeInt(z ? 1 : 0);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_setSplitTunnel, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        VpnServiceStub.getDefaultImpl().setSplitTunnel(list, list2, z);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setFlags(boolean z, boolean z2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The first parameter is written first; the stub reads that int into z3 and
                    // the second into z.
                    obtain.writeInt(z ? 1 : 0);
                    obtain.writeInt(z2 ? 1 : 0);
                    if (this.mRemote.transact(VpnServiceStub.TRANSACTION_setFlags, obtain, obtain2, 0) || VpnServiceStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        VpnServiceStub.getDefaultImpl().setFlags(z, z2);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean addBypassRoute(int i, List<String> list) throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(VpnServiceStub.DESCRIPTOR);
                    // The int precedes the list, matching the stub's readInt followed by
                    // createStringArrayList.
                    obtain.writeInt(i);
                    obtain.writeStringList(list);
                    if (!this.mRemote.transact(VpnServiceStub.TRANSACTION_addBypassRoute, obtain, obtain2, 0) && VpnServiceStub.getDefaultImpl() != null) {
                        return VpnServiceStub.getDefaultImpl().addBypassRoute(i, list);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    // Returns the decoded result after readException has confirmed the service
                    // call did not throw.
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * The name the service and its clients use for the stub.
     */
    public static abstract class Stub extends VpnServiceStub {
        /**
         * Delegates to VpnServiceStub.asInterface, so both names give the same result: null for a
         * null binder, the local stub in the same process, and a new proxy otherwise.
         */
        public static VpnServiceInterface asInterface(IBinder iBinder) {
            return VpnServiceStub.asInterface(iBinder);
        }
    }
}
