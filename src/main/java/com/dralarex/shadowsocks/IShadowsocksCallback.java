/*
 * AIDL-style binder interface for status reports from the service to its client. The service holds
 * a Proxy that packs each call into a Parcel with the interface token and a transaction code, then
 * sends it one-way. The client's Stub subclass receives it in onTransact, checks the token,
 * unpacks the arguments in the same order and calls its own method. Parcelable arguments are
 * written behind a 1 or 0 presence marker, so null survives the trip.
 */
package com.dralarex.shadowsocks;

import android.os.Parcel;

import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

/**
 * Binder interface through which the VPN service reports to its client. Stub is the client-side
 * base class and Proxy the service side. All calls are one-way.
 */
public interface IShadowsocksCallback extends android.os.IInterface {
    void onStatusChanged(int state) throws android.os.RemoteException;

    void onProcessChanged(java.lang.String stderr) throws android.os.RemoteException;

    void onLastTimeTraffic(TrafficUploadInfo uploadInfo) throws android.os.RemoteException;

    void onLastLiveInfo(VpnLiveInfo liveInfo) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IShadowsocksCallback {
        private static final java.lang.String DESCRIPTOR = "com.dralarex.shadowsocks.IShadowsocksCallback";
        /**
         * Codes 1 to 4 must match between Proxy.transact and onTransact; changing one side alone
         * routes calls to the wrong method.
         */
        static final int TRANSACTION_onStatusChanged = 1;
        static final int TRANSACTION_onProcessChanged = 2;
        static final int TRANSACTION_onLastTimeTraffic = 3;
        static final int TRANSACTION_onLastLiveInfo = 4;

        private static class Proxy implements IShadowsocksCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onStatusChanged(int state) throws android.os.RemoteException {
                // Obtained from the pool and recycled in finally, so the parcel is returned even
                // when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    // The token lets the receiver's enforceInterface reject a parcel meant for
                    // another interface.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // One-way: there is no reply parcel, the call returns without waiting for the
                    // client, and the client's exceptions never reach the service.
                    this.mRemote.transact(TRANSACTION_onStatusChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onProcessChanged(java.lang.String stderr) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(stderr);
                    this.mRemote.transact(TRANSACTION_onProcessChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onLastTimeTraffic(TrafficUploadInfo uploadInfo) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(_data, uploadInfo);
                    this.mRemote.transact(TRANSACTION_onLastTimeTraffic, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onLastLiveInfo(VpnLiveInfo liveInfo) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(_data, liveInfo);
                    this.mRemote.transact(TRANSACTION_onLastLiveInfo, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            // Same layout as IShadowsocksService.start: 1 and the fields, or 0 for null.
            private static void writeNullable(Parcel data, android.os.Parcelable value) {
                if (value != null) {
                    data.writeInt(1);
                    value.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface can find it when the
         * caller shares the process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IShadowsocksCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the local object is returned and calls skip parceling; across
            // processes a Proxy wraps the binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IShadowsocksCallback) {
                return (IShadowsocksCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query; all the other codes carry one-way
                // calls.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStatusChanged:
                    // Throws SecurityException when the token written by Proxy differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    onStatusChanged(data.readInt());
                    return true;
                case TRANSACTION_onProcessChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onProcessChanged(data.readString());
                    return true;
                case TRANSACTION_onLastTimeTraffic:
                    data.enforceInterface(DESCRIPTOR);
                    // The 1 or 0 marker from writeNullable decides whether CREATOR reads the
                    // fields or null is passed on.
                    onLastTimeTraffic(data.readInt() != 0 ? TrafficUploadInfo.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onLastLiveInfo:
                    data.enforceInterface(DESCRIPTOR);
                    onLastLiveInfo(data.readInt() != 0 ? VpnLiveInfo.CREATOR.createFromParcel(data) : null);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
