/*
 * Asks the status content provider for the current profile name through ContentResolver.call with
 * method currentProfile and reads the name key of the returned bundle; a null bundle or any
 * exception yields null.
 */
package com.github.kr328.clash.service.expose

import android.content.Context
import android.net.Uri
import app.clash.constants.ClashPrefixes
import log.Logger

class CurrentProfileResolver(private val context: Context) {
    private fun buildUri(): Uri {
        return Uri.Builder()
            .scheme("content")
            .authority(ClashPrefixes.INSTANCE.statusAuthority)
            .build()
    }

    fun getCurrentProfileName(): String? {
        return try {
            context.contentResolver.call(
                buildUri(),
                "currentProfile",
                null,
                null
            )?.getString("name")
        } catch (e: Exception) {
            Logger.warn("Query current profile: $e", e)

            null
        }
    }
}
