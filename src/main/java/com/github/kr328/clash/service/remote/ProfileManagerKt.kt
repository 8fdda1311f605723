/*
 * Converts between IBinder and ProfileManager, returning an object of the target type and
 * otherwise wrapping it in IProfileManagerProxy or IProfileManagerDelegate.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asProfileManager(c: KClass<ProfileManager>): ProfileManager {
    return (this as? ProfileManager) ?: IProfileManagerProxy(this)
}

fun ProfileManager.asBinder(): IBinder {
    return (this as? IBinder) ?: IProfileManagerDelegate(this)
}
