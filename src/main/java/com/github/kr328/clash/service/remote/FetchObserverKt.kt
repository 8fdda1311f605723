/*
 * Converts between IBinder and FetchObserver, returning an object that already implements the
 * target type and otherwise wrapping it.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asFetchObserver(c: KClass<FetchObserver>): FetchObserver {
    return (this as? FetchObserver) ?: FetchObserverProxy(this)
}

fun FetchObserver.asBinder(): IBinder {
    return (this as? IBinder) ?: FetchObserverStub(this)
}
