package com.github.kr328.clash.service.util

import android.content.Context
import java.io.File

/**
 * Stand-in for the Clash service module's file layout (outside code).
 */
fun profilesDir(context: Context): File = context.filesDir.resolve("profiles")
