/*
 * Client-side RemoteClient that obtains the clash manager through the remote binder. Every read of
 * the property sends a new blocking transaction and converts the returned binder into an
 * IClashManager.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

class ClashServiceProxy(
    val remote: IBinder,
) : RemoteClient {
    override val clashManager: IClashManager
        @Throws(RemoteException::class)
        get() {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()

            try {
                data.writeInterfaceToken(RemoteClientStub.descriptor)
                remote.transact(RemoteClientStub.callCode, data, reply, 0)
                // Rethrows any exception that the remote side wrote into the reply, before the
                // binder is read.
                reply.readException()
                // Throws a NullPointerException if the reply carries no binder.
                return reply.readStrongBinder()!!.asIClashManager(IClashManager::class)
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
}
