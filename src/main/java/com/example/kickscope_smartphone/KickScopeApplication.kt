package com.example.kickscope_smartphone

import android.app.Application
import androidx.work.Configuration

/** Initialises WorkManager on demand, as no manifest merger adds its start-up provider. */
class KickScopeApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
