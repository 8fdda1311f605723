/*
 * Sends each LogMessage to a remote LogObserver in one blocking transaction. The descriptor and
 * call code come from LogObserverStub, so both sides use the same values.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import com.github.kr328.clash.core.model.LogMessage

class LogObserverProxy(val remote: IBinder) : LogObserver {
    override fun onLog(log: LogMessage) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(LogObserverStub.descriptor)
            log.writeToParcel(data, 0)
            remote.transact(LogObserverStub.callCode, data, reply, 0)
            // Rethrows any exception that the receiving side reported.
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
