package com.github.kr328.clash.service.remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.github.kr328.clash.core.model.FetchStatus
import com.github.kr328.clash.core.model.LogMessage
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import kotlin.reflect.KClass

// Stand-in for the Clash service module's remote interfaces (outside code). The stand-in services
// run in the app's process, so the binders handed out are the local objects themselves.

interface RemoteClient {
    val clashManager: IClashManager
}

interface IClashManager {
    fun buildConfig(credential: String, udpPort: Int, tcpPort: Int, httpPort: Int, dnsPort: Int, global: Boolean): String?
    fun generateProfile(device: String, healthPort: Int, radioPort: Int, httpPort: Int): String?
    fun setPort(port: Int)
    fun startProxy(key: String, param: Int, tun: Int, dns: Int, ipv6: Boolean, callback: StringCallback)
    fun queryGroupNames(excludeNotSelectable: Boolean): List<String>
    fun queryGroup(name: String, sort: ProxySort): ProxyGroup

    /** Takes an address out of the tunnel. */
    fun remove(address: String)
    fun reload()

    interface StringCallback {
        fun call(str: String?)
    }
}

/**
 * Only a binder from this process casts; one from another process throws here, where a real
 * generated binder interface would wrap it in a proxy.
 */
fun IBinder.asIClashManager(c: KClass<IClashManager>): IClashManager {
    return this as? IClashManager ?: throw UnsupportedOperationException("IClashManager of another process")
}

open class RemoteClientStub(private val impl: RemoteClient) : Binder(), RemoteClient {
    companion object Transactions {
        @JvmStatic
        val descriptor: String = "com.github.kr328.clash.service.remote.RemoteClient"

        @JvmStatic
        val callCode: Int = 0x01
    }

    override val clashManager: IClashManager
        get() = impl.clashManager

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == callCode && reply != null) {
            data.enforceInterface(descriptor)
            reply.writeNoException()
            reply.writeStrongBinder(clashManager as IBinder)
            return true
        }
        return super.onTransact(code, data, reply, flags)
    }
}

interface FetchObserver {
    fun onStatus(status: FetchStatus)
}

/**
 * Neither this class nor LogObserverStub overrides onTransact, so calls reach the observer only
 * in-process through delegation, whereas a real stub would unmarshal each call from a transaction.
 */
class FetchObserverStub(private val impl: FetchObserver) : Binder(), FetchObserver by impl {
    companion object Transactions {
        @JvmStatic
        val descriptor: String = "com.github.kr328.clash.service.remote.FetchObserver"

        @JvmStatic
        val callCode: Int = 0x01
    }
}

interface LogObserver {
    fun onLog(log: LogMessage)
}

class LogObserverStub(private val impl: LogObserver) : Binder(), LogObserver by impl {
    companion object Transactions {
        @JvmStatic
        val descriptor: String = "com.github.kr328.clash.service.remote.LogObserver"

        @JvmStatic
        val callCode: Int = 0x01
    }
}

interface ProfileManager

class IProfileManagerProxy(val remote: IBinder) : ProfileManager

class IProfileManagerDelegate(private val impl: ProfileManager) : Binder(), ProfileManager by impl
