/*
 * Converts between IBinder and LogObserver, returning an object that already implements the target
 * type and otherwise wrapping it.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asLogObserver(c: KClass<LogObserver>): LogObserver {
    return (this as? LogObserver) ?: LogObserverProxy(this)
}

fun LogObserver.asBinder(): IBinder {
    return (this as? IBinder) ?: LogObserverStub(this)
}
