/*
 * Client side of StringCallback: it marshals a nullable string into one blocking transaction on
 * the remote binder.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

class StringCallbackProxy(val remote: IBinder) : IClashManager.StringCallback {
    @Throws(RemoteException::class)
    override fun call(str: String?) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(StringCallbackStub.descriptor)
            // A leading int marks presence: 1 followed by the string, or 0 alone for null.
            // StringCallbackStub reads the same layout.
            if (str != null) {
                data.writeInt(1)
                data.writeString(str)
            } else {
                data.writeInt(0)
            }
            remote.transact(StringCallbackStub.callCode, data, reply, 0)
            // Rethrows any exception that the receiving side reported.
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
