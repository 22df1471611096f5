// Stand-in for com.google.android.gms.cast.framework.OptionsProvider (play-services-cast-framework):
// the app's class, named in the manifest meta-data, that gives CastContext its CastOptions.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
