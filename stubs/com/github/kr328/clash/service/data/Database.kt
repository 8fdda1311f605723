package com.github.kr328.clash.service.data

import android.content.Context
import java.util.UUID

/**
 * Stand-in for the Clash service module's profile database (Room, outside code): the imported
 * profiles' names by uuid, kept in a preference file.
 */
object Database {
    fun profileDao(context: Context): ProfileDao = ProfileDao(context.applicationContext)
}

class ProfileDao(context: Context) {
    private val preferences = context.getSharedPreferences("clash_profiles", Context.MODE_PRIVATE)

    suspend fun exists(uuid: UUID): Boolean = preferences.contains(uuid.toString())

    suspend fun insert(profile: ProfileEntity) = update(profile)

    suspend fun update(profile: ProfileEntity) {
        preferences.edit().putString(profile.uuid.toString(), profile.name).commit()
    }

    fun queryName(uuid: UUID): String? = preferences.getString(uuid.toString(), null)
}
