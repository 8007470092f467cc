/*
 * The app's single activity. It is an AppCompatActivity so that the per-app language set through
 * AppCompatDelegate applies to it.
 */
package com.example.myvpn

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MyVpnTheme { MainScreen() } }
    }
}
