package preferences

import android.content.Context
import android.content.SharedPreferences

/** The app's default shared preferences. */
fun Context.prefs(): SharedPreferences =
    getSharedPreferences("${packageName}_preferences", Context.MODE_PRIVATE)
