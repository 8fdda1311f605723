/*
 * Receiving side of StringCallback: it decodes incoming transactions and forwards each string to
 * the wrapped implementation. It answers with an empty success reply.
 */
package com.github.kr328.clash.service.remote

import android.os.Binder
import android.os.Parcel
import android.os.RemoteException
import kotlin.jvm.JvmStatic

open class StringCallbackStub(
    private val impl: IClashManager.StringCallback,
) : Binder(), IClashManager.StringCallback {
    companion object Transactions {
        @JvmStatic
        val descriptor: String = "com.github.kr328.clash.service.remote.IClashManager.StringCallback"

        @JvmStatic
        val callCode: Int = 0x01
    }

    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            callCode -> {
                // The call is refused, with false returned, when no reply parcel is supplied.
                reply ?: return false

                // Rejects a parcel whose interface token differs from descriptor.
                data.enforceInterface(descriptor)

                // A flag of 0 yields null; otherwise the string is read and must not be null.
                val str = if (data.readInt() == 0) null else data.readString()!!

                call(str)

                reply.writeNoException()

                return true
            }
        }

        // Codes other than callCode fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags)
    }

    @Throws(RemoteException::class)
    override fun call(str: String?) {
        impl.call(str)
    }

    override fun getInterfaceDescriptor(): String {
        return descriptor
    }
}
