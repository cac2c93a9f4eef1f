/*
 * Application setup that runs before any activity: plants a Timber debug tree so log calls reach
 * logcat, builds the Prefs store on this context so later Prefs reads work, and activates
 * YandexMetrica.
 */
package com.evronia.photoeditor;

import android.app.Application;

import com.pixplicity.easyprefs.library.Prefs;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import timber.log.Timber;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        new Prefs.Builder().setContext(this).build();
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder("00000000-0000-0000-0000-000000000000").build());
    }
}
