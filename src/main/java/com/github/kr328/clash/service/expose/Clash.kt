/*
 * Gives code outside the service plain functions for profile files and records, app
 * initialisation, traffic totals, and starting or stopping the Clash service and main activity.
 * Profile import writes the config text to disk first. It then inserts or updates the matching
 * database row, and both are keyed by the same UUID.
 */
package com.github.kr328.clash.service.expose

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.github.kr328.clash.common.ApplicationHolder
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.data.Database
import com.github.kr328.clash.service.data.ProfileEntity
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.util.IntentSender
import com.github.kr328.clash.service.util.profilesDir
import constants.ClashActions
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Resolves profilesDir/uuid/config.yaml, creating missing parent folders and an empty file so
 * callers can read or write it directly.
 */
fun getProfileConfigFile(context: Context, uuid: UUID): File {
    return profilesDir(context).resolve(uuid.toString()).resolve("config.yaml").apply {
        if (!parentFile!!.exists())
            parentFile!!.mkdirs()

        if (!exists())
            createNewFile()
    }
}

fun importProfile(context: Context, uuid: UUID, name: String) {
    // Records a File-type profile stamped with the current time, with an empty string and 0 for
    // the remaining fields.
    val profile = ProfileEntity(uuid, name, Profile.Type.File, "", 0, System.currentTimeMillis())
    // runBlocking holds the calling thread until the database work finishes; an existing UUID is
    // updated and a new one is inserted.
    runBlocking {
        Database.profileDao(context).apply {
            if (exists(profile.uuid))
                update(profile)
            else
                insert(profile)
        }
    }
}

fun writeAndImportProfile(context: Context, uuid: UUID, name: String, text: String) {
    // The file is written before the record, so if writing throws, no record is added or changed.
    getProfileConfigFile(context, uuid).writeText(text)

    importProfile(context, uuid, name)
}

fun Context?.initFromContext() {
    if (this == null)
        return

    // Only an Application context reaches ApplicationHolder.init; other kinds are ignored.
    if (applicationContext is Application)
        (applicationContext as Application).initApplication()
}

fun Application?.initApplication() {
    if (this != null)
        ApplicationHolder.init(this)
}

fun getUploadTotal(): Long {
    return Clash.queryUploadTotal()
}

fun getDownloadTotal(): Long {
    return Clash.queryDownloadTotal()
}

private fun Context.createServiceIntent(isTun: Boolean): Intent {
    return when (isTun) {
        true -> TunService::class.createIntent(this)
        else -> ClashService::class.createIntent(this)
    }
}

fun startClashService(context: Context, isTun: Boolean): ComponentName? {
    return context.startService(context.createServiceIntent(isTun))
}

fun startClashServiceCompat(context: Context, isTun: Boolean) {
    context.startServiceCompat(context.createServiceIntent(isTun))
}

/**
 * Asks the running Clash service to stop; it answers with its stopped broadcast.
 */
fun stopClashService(context: Context) {
    // setPackage keeps the broadcast inside this app.
    context.sendBroadcast(Intent(Intents.actionRequestStop()).setPackage(context.packageName))
}

fun startMainActivity(context: Context) {
    IntentSender.send(context, Intent(ClashActions.mainActivity()))
}

fun KClass<*>.createIntent(context: Context): Intent {
    return Intent(context, java)
}

fun Context.startServiceCompat(intent: Intent) {
    // From Android O on, a service started with startForegroundService must call startForeground
    // soon, or the system stops it.
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> startForegroundService(intent)
        else -> startService(intent)
    }
}
