// Stand-in for the AppLovin MAX SDK (not the real SDK): the SDK entry point, one per application.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private final Context application;
    private boolean initialized;

    private AppLovinSdk(Context application) {
        this.application = application;
    }

    /** One SDK per application; a new Application (such as a new Robolectric test) gets a fresh one. */
    public static synchronized AppLovinSdk getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new AppLovinSdk(application);
        }
        return instance;
    }

    /** Accepted as given; the stand-in has only the one ad service. */
    public void setMediationProvider(String provider) {
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Marks the SDK initialised at once and calls the listener back on the main looper. */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        getInstance(context).initialized = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }
}
