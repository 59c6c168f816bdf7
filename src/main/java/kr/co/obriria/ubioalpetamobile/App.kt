/*
 * Keeps the running Application in INSTANCE, assigned at construction, before onCreate runs.
 */
package kr.co.obriria.ubioalpetamobile

import android.app.Application

class App : Application() {
    companion object{
        lateinit var INSTANCE: App
    }
    init {
        INSTANCE = this
    }

    override fun onCreate() {
        super.onCreate()
    }

}
