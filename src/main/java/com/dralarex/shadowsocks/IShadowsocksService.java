/*
 * Defines the binder contract for controlling the proxy service from another component or process.
 * Calls made through Proxy write an interface token and their arguments into a Parcel and send
 * them with a numeric transaction code. Stub.onTransact checks the token, reads the arguments in
 * the same order, calls the concrete implementation and, for two-way calls, writes a reply.
 * asInterface returns the local object when queryLocalInterface yields one, so in-process calls
 * skip marshalling. getState, changeModel and getModel block for a reply, while registerCallback,
 * unregisterCallback, start and stop are one-way. A process-wide fallback can be installed once
 * and is used when transact returns false.
 */
package com.dralarex.shadowsocks;

import android.os.Parcel;

import com.dralarex.shadowsocks.database.SsConfig;

public interface IShadowsocksService extends android.os.IInterface {
    int changeModel(java.lang.String value) throws android.os.RemoteException;

    java.lang.String getModel() throws android.os.RemoteException;

    int getState() throws android.os.RemoteException;

    void registerCallback(IShadowsocksCallback cb) throws android.os.RemoteException;

    void start(SsConfig config) throws android.os.RemoteException;

    void stop() throws android.os.RemoteException;

    void unregisterCallback() throws android.os.RemoteException;

    /**
     * The transaction codes below are the wire contract. Proxy sends the same codes that
     * onTransact dispatches on, so renumbering must change both sides and every client built
     * against the old numbers. The codes are not in declaration order.
     */
    abstract class Stub extends android.os.Binder implements IShadowsocksService {
        private static final java.lang.String DESCRIPTOR = "com.dralarex.shadowsocks.IShadowsocksService";
        static final int TRANSACTION_changeModel = 2;
        static final int TRANSACTION_getModel = 3;
        static final int TRANSACTION_getState = 1;
        static final int TRANSACTION_registerCallback = 4;
        static final int TRANSACTION_start = 6;
        static final int TRANSACTION_stop = 7;
        static final int TRANSACTION_unregisterCallback = 5;

        private static class Proxy implements IShadowsocksService {
            /**
             * Fallback shared by every Proxy instance. It is set only through Stub.setDefaultImpl
             * and read on each call whose transact returns false.
             */
            public static IShadowsocksService sDefaultImpl;
            /**
             * Binder of the service process; every call is routed through its transact.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.dralarex.shadowsocks.IShadowsocksService
            public int getState() throws android.os.RemoteException {
                // Parcels come from a pool, so the finally block recycles both even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written before any argument, because onTransact calls
                    // enforceInterface first and rejects a parcel whose token is not DESCRIPTOR.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so the caller blocks until the service
                    // has filled _reply.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);
                    // A false status means the remote did not handle the code. When a fallback is
                    // set, its answer is returned instead; otherwise execution goes on to read the
                    // reply.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getState();
                    }
                    // This consumes the status header that writeNoException put first in the reply
                    // and rethrows any exception the service reported, so it must run before the
                    // result is read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.dralarex.shadowsocks.IShadowsocksService
            public int changeModel(java.lang.String model) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The argument's position must match the readString in onTransact, which reads
                    // it straight after the token.
                    _data.writeString(model);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_changeModel, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().changeModel(model);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.dralarex.shadowsocks.IShadowsocksService
            public java.lang.String getModel() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getModel, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getModel();
                    }
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.dralarex.shadowsocks.IShadowsocksService
            public void registerCallback(IShadowsocksCallback cb) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback travels as a null binder, and
                    // IShadowsocksCallback.Stub.asInterface on the service side turns it back into
                    // null.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // FLAG_ONEWAY: the call returns without waiting, no reply parcel
                    // exists, and exceptions thrown by the service never reach the caller.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_registerCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerCallback(cb);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.dralarex.shadowsocks.IShadowsocksService
            public void unregisterCallback() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().unregisterCallback();
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.dralarex.shadowsocks.IShadowsocksService
            public void start(SsConfig config) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A presence flag of 1 or 0 precedes the parcelable so the receiver can tell
                    // null from a real config. writeToParcel and SsConfig.CREATOR must read and
                    // write the fields in the same order.
                    if (config != null) {
                        _data.writeInt(1);
                        config.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_start, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().start(config);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.dralarex.shadowsocks.IShadowsocksService
            public void stop() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_stop, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().stop();
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * find it when caller and service share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is an IShadowsocksService is
         * returned as that object; any other binder is wrapped in a new Proxy.
         */
        public static IShadowsocksService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IShadowsocksService)) {
                return new Proxy(obj);
            }
            return (IShadowsocksService) iin;
        }

        @Override // android.os.IInterface
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            // INTERFACE_TRANSACTION answers a descriptor query without checking an interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == TRANSACTION_getState) {
                // enforceInterface throws SecurityException when the token read from data is not
                // DESCRIPTOR, so a mismatched caller never reaches getState.
                data.enforceInterface(DESCRIPTOR);
                int _result = getState();
                // Reply layout is the status header followed by the result, which is the order
                // Proxy reads them in.
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            } else if (code == TRANSACTION_changeModel) {
                data.enforceInterface(DESCRIPTOR);
                int _result2 = changeModel(data.readString());
                reply.writeNoException();
                reply.writeInt(_result2);
                return true;
            } else if (code == TRANSACTION_getModel) {
                data.enforceInterface(DESCRIPTOR);
                java.lang.String _result3 = getModel();
                reply.writeNoException();
                reply.writeString(_result3);
                return true;
            } else if (code == TRANSACTION_registerCallback) {
                data.enforceInterface(DESCRIPTOR);
                // One-way codes write nothing to reply, because the caller sent no reply parcel.
                registerCallback(IShadowsocksCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            } else if (code == TRANSACTION_unregisterCallback) {
                data.enforceInterface(DESCRIPTOR);
                unregisterCallback();
                return true;
            } else if (code != TRANSACTION_start) {
                if (code == TRANSACTION_stop) {
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            } else {
                data.enforceInterface(DESCRIPTOR);
                // The int read here is the presence flag written by Proxy.start; 0 yields a null
                // config.
                SsConfig _arg0 = data.readInt() != 0 ? SsConfig.CREATOR.createFromParcel(data) : null;
                start(_arg0);
                return true;
            }
        }

        /**
         * Throws if a fallback is already installed, even when impl is null. A null impl on a
         * first call returns false and installs nothing.
         */
        public static boolean setDefaultImpl(IShadowsocksService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IShadowsocksService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Implementation that does nothing: every query returns 0 or null, and asBinder returns null,
     * so it has no binder identity.
     */
    public static class Default implements IShadowsocksService {
        @Override // com.dralarex.shadowsocks.IShadowsocksService
        public int changeModel(java.lang.String value) throws android.os.RemoteException {
            return 0;
        }

        @Override // com.dralarex.shadowsocks.IShadowsocksService
        public java.lang.String getModel() throws android.os.RemoteException {
            return null;
        }

        @Override // com.dralarex.shadowsocks.IShadowsocksService
        public int getState() throws android.os.RemoteException {
            return 0;
        }

        @Override // com.dralarex.shadowsocks.IShadowsocksService
        public void registerCallback(IShadowsocksCallback cb) throws android.os.RemoteException {
        }

        @Override // com.dralarex.shadowsocks.IShadowsocksService
        public void start(SsConfig config) throws android.os.RemoteException {
        }

        @Override // com.dralarex.shadowsocks.IShadowsocksService
        public void stop() throws android.os.RemoteException {
        }

        @Override // com.dralarex.shadowsocks.IShadowsocksService
        public void unregisterCallback() throws android.os.RemoteException {
        }

        @Override // android.os.IInterface
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
