// Stand-in for com.google.android.gms.cast.framework.CastContext (play-services-cast-framework):
// the shared cast context. It reads the app's OptionsProvider from the manifest meta-data
// com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME, as the real one does, and
// holds the SessionManager.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final SessionManager sessionManager;
    private final Context app;

    private CastContext(Context app, CastOptions castOptions) {
        this.app = app;
        sessionManager = new SessionManager(castOptions.getReceiverApplicationId());
    }

    /**
     * The stand-in has nothing slow to load, so it loads on the calling thread and leaves the
     * executor unused; the task's listeners still run on the main thread.
     */
    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        try {
            return Tasks.forResult(getSharedInstance(context));
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
    }

    /** One per process, that is per Application (a host that starts a new one starts afresh). */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null || sharedInstance.app != context.getApplicationContext()) {
            try {
                Context app = context.getApplicationContext();
                Bundle metaData = app.getPackageManager()
                        .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
                OptionsProvider provider = (OptionsProvider) Class.forName(metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY))
                        .getDeclaredConstructor().newInstance();
                sharedInstance = new CastContext(app, provider.getCastOptions(app));
            } catch (Exception e) {
                throw new IllegalStateException("Failed to load the OptionsProvider named in the manifest", e);
            }
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
