/*
 * Binds to the remote service and keeps the resulting RemoteClient in remote, clearing it on
 * disconnect or unbind. bindLatch is one-shot: it opens on the first connection, and later
 * connections do not reset it.
 */
package com.github.kr328.clash.service.expose

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.github.kr328.clash.service.RemoteService
import com.github.kr328.clash.service.remote.RemoteClient
import com.github.kr328.clash.service.remote.asClashService
import log.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

open class RemoteManager(private val context: Context) {
    var remote: RemoteClient? = null
    private val bindLatch = CountDownLatch(1)
    private val connection = object : ServiceConnection {
        // -1 means the first disconnect is never treated as a quick repeat.
        private var lastCrashTime = -1L

        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            remote = service.asClashService(RemoteClient::class)

            bindLatch.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            remote = null

            // A second disconnect less than 10 s after the previous one, for example 3000 ms
            // later, drops the binding and calls retry.
            if (System.currentTimeMillis() - lastCrashTime < CONNECT_TIMEOUT_MILLIS) {
                unbind()
                retry()
            }

            lastCrashTime = System.currentTimeMillis()

            Logger.info("RemoteManager crashed")
        }
    }

    fun bind() {
        try {
            context.bindService(
                RemoteService::class.createIntent(context),
                connection,
                Context.BIND_AUTO_CREATE
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed bind also releases the connection before retry.
            unbind()
            retry()
        }
    }

    fun unbind() {
        try {
            context.unbindService(connection)
        } catch (ignored: Exception) {
            // ignore exceptions
            ignored.printStackTrace()
        }
        // remote is cleared even when unbindService throws, so no client from a dropped binding is
        // left behind.
        remote = null
    }

    private fun retry() {

    }

    companion object {
        private val CONNECT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10)
    }
}
