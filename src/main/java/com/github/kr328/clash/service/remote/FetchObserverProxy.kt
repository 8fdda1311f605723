/*
 * Forwards each FetchStatus to a remote FetchObserver as one synchronous transaction. The status
 * is serialized after the interface token.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import com.github.kr328.clash.core.model.FetchStatus

class FetchObserverProxy(val remote: IBinder) : FetchObserver {
    @Throws(RemoteException::class)
    override fun onStatus(status: FetchStatus) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(FetchObserverStub.descriptor)
            status.writeToParcel(data, 0)
            // A flags value of 0 makes this a blocking call that waits for the reply.
            remote.transact(FetchObserverStub.callCode, data, reply, 0)
            reply.readException()
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            data.recycle()
            reply.recycle()
        }
    }
}
