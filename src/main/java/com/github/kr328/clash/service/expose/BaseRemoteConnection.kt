/*
 * Wraps an Android service binding to the remote service. bind drops any earlier binding and asks
 * the system to bind. onServiceConnected turns the binder into a RemoteClient kept in remote, and
 * onServiceDisconnected clears it. Subclasses react through the open hooks: onBindIntent runs
 * before binding, onRemoteConnected after remote is set, and onRemoteDisconnected after it is
 * cleared.
 */
package com.github.kr328.clash.service.expose

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.github.kr328.clash.service.RemoteService
import com.github.kr328.clash.service.remote.RemoteClient
import com.github.kr328.clash.service.remote.asClashService
import log.Logger
import java.util.concurrent.TimeUnit

@Suppress("unused")
open class BaseRemoteConnection : ServiceConnection {
    protected var remote: RemoteClient? = null

    protected val timeoutMillis = TimeUnit.SECONDS.toMillis(10)
    /**
     * Time of the previous disconnect; -1 means the first disconnect never counts as a repeat
     * within timeoutMillis.
     */
    protected var lastCrashTime = -1L

    /**
     * Returns false only when building the intent or calling bindService throws; the unbind first
     * drops an earlier binding of this same connection object.
     */
    fun bind(context: Context): Boolean {
        unbind(context)

        return try {
            val intent = createIntent(context)

            onBindIntent(intent)

            context.bindService(
                intent,
                this,
                Context.BIND_AUTO_CREATE
            )

            true
        } catch (e: Exception) {
            e.printStackTrace()

            false
        }
    }

    fun unbind(context: Context) {
        try {
            context.unbindService(this)
        } catch (ignored: Exception) {
            // ignore exceptions
            ignored.printStackTrace()
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        val c = service.asClashService(RemoteClient::class)

        remote = c

        onRemoteConnected(c)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        remote = null

        // Two disconnects less than 10000 ms apart log an error; for example, a previous
        // disconnect at 50000 and one now at 55000 differ by 5000.
        if (System.currentTimeMillis() - lastCrashTime < timeoutMillis) {
            Logger.error("RemoteManager crashed")
        }

        lastCrashTime = System.currentTimeMillis()

        Logger.info("RemoteManager crashed")

        onRemoteDisconnected()
    }

    protected open fun onRemoteConnected(remote: RemoteClient?) {
    }

    protected open fun onRemoteDisconnected() {
    }

    protected open fun onBindIntent(intent: Intent) {
    }

    protected open fun createIntent(context: Context): Intent {
        return RemoteService::class.createIntent(context)
    }
}
