/*
 * Koin module of app-wide singletons: each one is built once, on first request, and get() resolves
 * its dependencies from this same graph at that moment, so the order of definitions does not
 * matter.
 */
package br.com.selviren.multishopping.di

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import br.com.selviren.multishopping.Analytics
import br.com.selviren.multishopping.AntecipadoHandler
import br.com.selviren.multishopping.ParkingHandler
import br.com.selviren.multishopping.PrizorHandler
import br.com.selviren.multishopping.providers.DeviceTokenStorage
import br.com.selviren.multishopping.providers.UrlProvider
import br.com.selviren.multishopping.utils.MPAnalytics
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val applicationModule = module {
    single { UrlProvider(get()) }
    // The explicit type picks the default SharedPreferences defined below.
    single { DeviceTokenStorage(get<SharedPreferences>()) }
    // Both get<Context>() and androidContext() need the Android context that was supplied when
    // Koin started; without it, resolution fails.
    single { PreferenceManager.getDefaultSharedPreferences(get<Context>()) }
    single { FirebaseAnalytics.getInstance(get())  }
    single { AntecipadoHandler() }
    single { ParkingHandler() }
    single { Analytics(get()) }
    single { PrizorHandler(get()) }
    single { MPAnalytics(androidContext()) }
}
