/*
 * Sets up the process at start: a Timber debug tree in debug builds, and a Koin graph with one
 * StoreRepository and one TokenRepository per process. MainViewModel is built on that
 * StoreRepository. WorkManager gets a default configuration.
 */
package vn.co.fennovo.sharkmarket

import android.app.Application
import androidx.work.Configuration
import appconfig.AppBuildConfig
import data.StoreRepository
import data.TokenRepository
import mainscreen.MainViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import timber.log.Timber

class SharkMarketApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        if (AppBuildConfig.IS_BUILD_DEBUG) Timber.plant(Timber.DebugTree())
        // Koin can be started only once per process, so tests call stopKoin afterwards to let the
        // next Application start it again.
        startKoin {
            androidContext(this@SharkMarketApplication)
            modules(module {
                single { StoreRepository() }
                single { TokenRepository() }
                // get() resolves the single StoreRepository declared above.
                viewModel { MainViewModel(get()) }
            })
        }
    }

    /** WorkManager initialises itself on first use with this configuration. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
