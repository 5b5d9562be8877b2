package com.callavia.android

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import dagger.hilt.android.HiltAndroidApp
import java.util.UUID

@HiltAndroidApp(Application::class)
class AppController : Hilt_AppController() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // Built from plain settings in resources, so nothing is fetched to start Firebase.
        val options = FirebaseOptions.Builder()
            .setApplicationId(getString(R.string.google_app_id))
            .setApiKey(getString(R.string.google_api_key))
            .setProjectId(getString(R.string.project_id))
            .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
            .build()
        // A test run starts the Application again in the same process.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this, options)
    }

    companion object {
        /** One id per process start, sent with analytics events. */
        val sessionId: String = UUID.randomUUID().toString()
        lateinit var appContext: Context
    }
}
