package corp.csnet.nl.kerkomroep.chromecast;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

import corp.csnet.nl.kerkomroep.KoPrefActivity;
import corp.csnet.nl.kerkomroep.R;

/**
 * Expanded controls of the broadcast on the cast device, opened by CastFrag once it plays. The
 * cast button in the options menu ends the session.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_ko_player, menu);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(getBaseContext(), KoPrefActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
