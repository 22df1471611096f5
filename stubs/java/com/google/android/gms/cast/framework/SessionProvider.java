// Stand-in for com.google.android.gms.cast.framework.SessionProvider (play-services-cast-framework):
// a provider of sessions of other kinds than cast sessions. The app names the type only (it
// returns no additional providers), so it has no members here.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
