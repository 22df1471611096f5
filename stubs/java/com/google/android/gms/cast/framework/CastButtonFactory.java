// Stand-in for com.google.android.gms.cast.framework.CastButtonFactory (play-services-cast-framework):
// sets up the cast menu item. With the one stand-in cast device always on the network, the item
// shows, and a tap starts a session with that device, or ends the session that is on.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        MenuItem item = menu.findItem(menuResourceId);
        item.setVisible(true);
        item.setOnMenuItemClickListener(menuItem -> {
            if (sessionManager.getCurrentCastSession() != null)
                sessionManager.endCurrentSession(true);
            else
                sessionManager.startSession();
            return true;
        });
        return item;
    }
}
