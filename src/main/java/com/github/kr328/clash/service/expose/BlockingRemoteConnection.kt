/*
 * Lets callers block until the remote client connects: a one-shot latch is counted down on connect
 * and replaced after a disconnect or before a bind.
 */
package com.github.kr328.clash.service.expose

import android.content.Intent
import com.github.kr328.clash.service.remote.RemoteClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@Suppress("unused")
class BlockingRemoteConnection : BaseRemoteConnection() {
    private var readyLatch = CountDownLatch(1)

    private fun resetLatch() {
        // Only a spent latch is replaced, so threads waiting on an unreleased latch are not
        // stranded.
        if (readyLatch.count <= 0) {
            readyLatch = CountDownLatch(1)
        }
    }

    override fun onRemoteConnected(remote: RemoteClient?) {
        super.onRemoteConnected(remote)

        readyLatch.countDown()
    }

    override fun onRemoteDisconnected() {
        super.onRemoteDisconnected()

        resetLatch()
    }

    override fun onBindIntent(intent: Intent) {
        super.onBindIntent(intent)

        resetLatch()
    }

    /**
     * Waits up to timeout milliseconds when not yet connected; remote!! throws if remote is still
     * null afterwards.
     */
    fun awaitRemote(timeout: Long): RemoteClient {
        if (remote != null)
            return remote!!

        readyLatch.await(timeout, TimeUnit.MILLISECONDS)

        return remote!!
    }
}
