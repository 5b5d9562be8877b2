/*
 * Hilt bindings for the whole app: ConfigRepository requests get ConfigRepositoryImpl, and one
 * Volley RequestQueue, built from the application context, is shared by every class that injects
 * it.
 */
package com.callavia.android.di

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.callavia.android.appsetup.ConfigRepository
import com.callavia.android.appsetup.ConfigRepositoryImpl
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class AppModule {

    @Binds
    abstract fun bindConfigRepository(impl: ConfigRepositoryImpl): ConfigRepository

    companion object {
        @Provides
        @Singleton
        fun provideRequestQueue(@ApplicationContext context: Context): RequestQueue = Volley.newRequestQueue(context)
    }
}
