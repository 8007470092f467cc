/*
 * Creates a single VpnController in Application.onCreate, before any activity or service starts.
 */
package com.example.myvpn

import android.app.Application

// Owns the VpnController for the whole process.
class VpnApp : Application() {
    lateinit var controller: VpnController
        /**
         * Only this class can assign it.
         */
        private set

    override fun onCreate() {
        super.onCreate()
        controller = VpnController(this)
    }
}
