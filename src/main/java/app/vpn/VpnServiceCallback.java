/*
 * Binder plumbing for one callback channel between the service and a bound client. On the sending
 * side, asInterface hands out a proxy whose methods write an interface token and the arguments
 * into a Parcel and transact them synchronously. On the receiving side, the stub's onTransact
 * checks the token, reads the arguments back in the same order and calls the matching method. Both
 * ends must share the descriptor, the transaction codes and the exact write and read order of
 * every argument; changing one side without the other misreads every later field.
 */
package app.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miderex.core.analyse.Traffic;
import com.miderex.core.model.Proxy;
import com.miderex.core.model.ProxyQos;
import com.miderex.core.model.RealTimeTrafficLog;

import java.util.List;

/**
 * Callbacks the service broadcasts to its bound clients: running state, traffic, connection
 * close, QoS results and log events.
 */
public interface VpnServiceCallback extends IInterface {
    /**
     * Every method throws RemoteException because, through the proxy, it is a cross-process call
     * that fails if the peer process has died.
     */
    void onRunningStateChange(int state) throws RemoteException;

    void onTrafficUpdate(Traffic traffic, Proxy proxy, long duration) throws RemoteException;

    void onRealtimeTrafficUpdate(Traffic traffic, RealTimeTrafficLog log, long time, int type) throws RemoteException;

    void onConnectionClosed(Traffic traffic, Proxy proxy, int reason, long duration) throws RemoteException;

    void onQosResult(String key, List<ProxyQos> qos) throws RemoteException;

    void host(String host) throws RemoteException;

    void logCount(String source) throws RemoteException;

    public static abstract class VpnServiceCallbackStub extends Binder implements VpnServiceCallback {
        /**
         * This token is checked by enforceInterface on every call; a caller that wrote a different
         * token is rejected before any argument is read.
         */
        private static final String DESCRIPTOR = "com.miderex.core.IVpnServiceCallback";
        /**
         * These codes start at IBinder.FIRST_CALL_TRANSACTION (1) and run upward. Each code must
         * be the same in the proxy method and in the onTransact case.
         */
        static final int TRANSACTION_onRunningStateChange = 1;
        static final int TRANSACTION_onTrafficUpdate = 2;
        static final int TRANSACTION_onRealtimeTrafficUpdate = 3;
        static final int TRANSACTION_onConnectionClosed = 4;
        static final int TRANSACTION_onQosResult = 5;
        static final int TRANSACTION_host = 6;
        static final int TRANSACTION_logCount = 7;

        public VpnServiceCallbackStub() {
            // Registering this stub for the descriptor is what lets queryLocalInterface in the
            // same process return it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static VpnServiceCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // In the same process the stub itself comes back, so calls skip parceling; otherwise
            // the binder is wrapped in a proxy.
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface instanceof VpnServiceCallback) ? (VpnServiceCallback) queryLocalInterface : new VpnServiceCallbackProxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query, answered before the switch and without
            // enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onRunningStateChange:
                    data.enforceInterface(DESCRIPTOR);
                    onRunningStateChange(data.readInt());
                    break;
                case TRANSACTION_onTrafficUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    // The read order mirrors the proxy: Traffic flag and body, Proxy flag and
                    // body, then the duration. A null proxy arrives as flag 0 followed directly by
                    // the long.
                    onTrafficUpdate(readTraffic(data), data.readInt() != 0 ? Proxy.CREATOR.createFromParcel(data) : null, data.readLong());
                    break;
                case TRANSACTION_onRealtimeTrafficUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    onRealtimeTrafficUpdate(readTraffic(data), data.readInt() != 0 ? RealTimeTrafficLog.CREATOR.createFromParcel(data) : null, data.readLong(), data.readInt());
                    break;
                case TRANSACTION_onConnectionClosed:
                    data.enforceInterface(DESCRIPTOR);
                    // The reason is read as an int before the duration long, in the order the
                    // proxy writes them.
                    onConnectionClosed(readTraffic(data), data.readInt() != 0 ? Proxy.CREATOR.createFromParcel(data) : null, data.readInt(), data.readLong());
                    break;
                case TRANSACTION_onQosResult:
                    data.enforceInterface(DESCRIPTOR);
                    // A null list sent by writeTypedList comes back as null, and an empty one as
                    // an empty list.
                    onQosResult(data.readString(), data.createTypedArrayList(ProxyQos.CREATOR));
                    break;
                case TRANSACTION_host:
                    data.enforceInterface(DESCRIPTOR);
                    host(data.readString());
                    break;
                case TRANSACTION_logCount:
                    data.enforceInterface(DESCRIPTOR);
                    logCount(data.readString());
                    break;
                default:
                    // Codes outside 1 to 7 go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
            // Reached only for handled codes; this lets the proxy's readException return without
            // throwing.
            reply.writeNoException();
            return true;
        }

        private static Traffic readTraffic(Parcel data) {
            // 0 means null; any other flag means a Traffic follows in the parcel.
            return data.readInt() != 0 ? Traffic.CREATOR.createFromParcel(data) : null;
        }

        public static class VpnServiceCallbackProxy implements VpnServiceCallback {
            public IBinder mRemote;

            public VpnServiceCallbackProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Each nullable Parcelable is written either as 1 plus its contents or as a lone 0,
             * which is the form readTraffic and the stub's inline flag checks expect.
             */
            private static void writeNullable(Parcel parcel, android.os.Parcelable value) {
                if (value != null) {
                    parcel.writeInt(1);
                    value.writeToParcel(parcel, 0);
                } else {
                    parcel.writeInt(0);
                }
            }

            /**
             * Flags 0 make the call wait for the reply, and readException rethrows an exception
             * reported by the stub. Both parcels are recycled here, so data must not be touched
             * after call returns.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private Parcel start() {
                // Every request starts with the interface token, the first thing enforceInterface
                // reads.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onRunningStateChange(int state) throws RemoteException {
                Parcel data = start();
                data.writeInt(state);
                call(TRANSACTION_onRunningStateChange, data);
            }

            @Override
            public void onTrafficUpdate(Traffic traffic, Proxy proxy, long duration) throws RemoteException {
                Parcel data = start();
                writeNullable(data, traffic);
                writeNullable(data, proxy);
                data.writeLong(duration);
                call(TRANSACTION_onTrafficUpdate, data);
            }

            @Override
            public void onRealtimeTrafficUpdate(Traffic traffic, RealTimeTrafficLog log, long time, int type) throws RemoteException {
                Parcel data = start();
                writeNullable(data, traffic);
                writeNullable(data, log);
                data.writeLong(time);
                data.writeInt(type);
                call(TRANSACTION_onRealtimeTrafficUpdate, data);
            }

            @Override
            public void onConnectionClosed(Traffic traffic, Proxy proxy, int reason, long duration) throws RemoteException {
                Parcel data = start();
                writeNullable(data, traffic);
                writeNullable(data, proxy);
                data.writeInt(reason);
                data.writeLong(duration);
                call(TRANSACTION_onConnectionClosed, data);
            }

            @Override
            public void onQosResult(String key, List<ProxyQos> qos) throws RemoteException {
                Parcel data = start();
                data.writeString(key);
                data.writeTypedList(qos);
                call(TRANSACTION_onQosResult, data);
            }

            @Override
            public void host(String host) throws RemoteException {
                Parcel data = start();
                data.writeString(host);
                call(TRANSACTION_host, data);
            }

            @Override
            public void logCount(String source) throws RemoteException {
                Parcel data = start();
                data.writeString(source);
                call(TRANSACTION_logCount, data);
            }
        }
    }
}
