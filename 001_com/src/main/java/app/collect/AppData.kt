package app.collect

import android.content.Context
import java.io.File

/** The app's own folder that a user can reach, for files such as phone_voices.txt. */
fun appDataDir(context: Context): File = context.getExternalFilesDir(null) ?: context.filesDir
