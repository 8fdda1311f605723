/*
 * Converts between IBinder and IClashManager.StringCallback, returning an object that already
 * implements the target type and otherwise wrapping it in StringCallbackProxy or
 * StringCallbackStub.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asStringCallback(c: KClass<IClashManager.StringCallback>): IClashManager.StringCallback {
    return (this as? IClashManager.StringCallback) ?: StringCallbackProxy(this)
}

fun IClashManager.StringCallback.asBinder(): IBinder {
    return (this as? IBinder) ?: StringCallbackStub(this)
}
