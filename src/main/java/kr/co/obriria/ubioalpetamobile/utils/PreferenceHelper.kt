/*
 * Wraps the private UbioAlpeta preferences file with string and boolean accessors. Writes go
 * through apply(), so they finish asynchronously. Absent keys read as an empty string or false.
 * clear() removes every key in the file, including the login flag that the messaging service
 * checks.
 */
package kr.co.obriria.ubioalpetamobile.utils

import android.content.Context
import android.content.SharedPreferences

class PreferenceHelper(context: Context) {
    private val PREF_NAME = "UbioAlpeta"
    private var mPrefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun putString(keys: String, value: String) {
        val editor = mPrefs.edit()
        editor.putString(keys, value)
        editor.apply()
    }

    fun getString(key: String): String {
        return mPrefs.getString(key, "") ?: ""
    }

    fun putBoolean(keys: String, value: Boolean) {
        val editor = mPrefs.edit()
        editor.putBoolean(keys, value)
        editor.apply()
    }

    fun getBoolean(key: String): Boolean {
        return mPrefs.getBoolean(key, false)
    }

    fun clear() {
        val editor = mPrefs.edit()
        editor.clear()
        editor.apply()
    }
}
