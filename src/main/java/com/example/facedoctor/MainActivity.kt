/*
 * Starts the app: loads PersistentSkinStorage from the application context, then sets the Compose
 * content to MainNavigation inside FaceDoctorTheme, so every screen renders under that theme.
 */
package com.example.facedoctor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.theme.FaceDoctorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Storage must be loaded before Navigation reads quizFlow.
        PersistentSkinStorage.init(applicationContext)
        setContent {
            FaceDoctorTheme {
                MainNavigation()
            }
        }
    }
}
