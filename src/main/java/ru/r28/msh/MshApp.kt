/*
 * Builds one AppContainer per process in onCreate, before any activity reads container.
 */
package ru.r28.msh

import android.app.Application

class MshApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
