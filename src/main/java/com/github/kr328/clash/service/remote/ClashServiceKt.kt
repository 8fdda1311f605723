/*
 * Converts between IBinder and RemoteClient, returning an object that already implements the
 * target type and otherwise wrapping it.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asClashService(c: KClass<RemoteClient>): RemoteClient {
    return (this as? RemoteClient) ?: ClashServiceProxy(this)
}

fun RemoteClient.asBinder(): IBinder {
    return (this as? IBinder) ?: RemoteClientStub(this)
}
