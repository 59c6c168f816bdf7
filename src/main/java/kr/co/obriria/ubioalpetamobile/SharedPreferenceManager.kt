/*
 * Exposes one private SharedPreferences file as typed properties, with no in-memory cache: each
 * getter reads the stored value directly and each setter writes a single key through apply(),
 * which returns before the write reaches disk. Two instances over the same context therefore see
 * the same values.
 */
package kr.co.obriria.ubioalpetamobile

import android.content.Context
import android.content.SharedPreferences

private const val FILENAME = "prefs"
private const val PREF_TEXT = "Cookie"

class SharedPreferenceManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE)

    /**
     * Reads as null until a cookie set has been stored; it is kept under the key held in
     * PREF_TEXT.
     */
    var cookie: HashSet<String>?
        get() = prefs.getStringSet(PREF_TEXT, null) as HashSet<String>?
        set(value) {
            return prefs.edit().putStringSet(PREF_TEXT, value).apply()
        }

    var isLoginAuto: Boolean
        get() = prefs.getBoolean("isLoginAuto", false)
        set(value) {
            return prefs.edit().putBoolean("isLoginAuto", value).apply()
        }
    var isSaveId: Boolean
        get() = prefs.getBoolean("isSaveId", false)
        set(value) {
            return prefs.edit().putBoolean("isSaveId", value).apply()
        }

    /**
     * This and the two string properties below read as an empty string when their key has never
     * been written.
     */
    var customerId: String
        get() = prefs.getString("customerId", "") as String
        set(value) {
            return prefs.edit().putString("customerId", value).apply()
        }
    var id: String
        get() = prefs.getString("id", "") as String
        set(value) {
            return prefs.edit().putString("id", value).apply()
        }
    var password: String
        get() = prefs.getString("password", "") as String
        set(value) {
            return prefs.edit().putString("password", value).apply()
        }

}
