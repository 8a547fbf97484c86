/*
 * Starts the app's process-wide services once, at application creation: Bugsnag crash reporting,
 * Facebook app events, Branch, then the Koin dependency graph built from applicationModule.
 */
package br.com.selviren.multishopping

import android.app.Application

import br.com.selviren.multishopping.di.applicationModule

import com.bugsnag.android.Bugsnag
import com.facebook.appevents.AppEventsLogger

import io.branch.referral.Branch

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

class MultiShoppingApp : Application() {

    override fun onCreate() {
        super.onCreate()

        Bugsnag.init(this)
        AppEventsLogger.activateApp(this)
        try {
            Branch.getAutoInstance(this)
        }
        catch(e: Exception)
        {
            // A Branch failure is reported instead of crashing startup, which works only because
            // Bugsnag was initialized before it.
            Bugsnag.notify(RuntimeException("BranchIo:AutoInstance",e))
        }

        // Koin is started last, after the SDK setup above.
        startKoin {
            androidLogger()
            androidContext(this@MultiShoppingApp)
            modules(applicationModule)
        }
    }
}
