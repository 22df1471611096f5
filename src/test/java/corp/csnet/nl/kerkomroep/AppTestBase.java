package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.cast.framework.CastContext;

import standin.Host;
import standin.StandInServer;

/**
 * Base of the app's tests: the stand-in server is up, and KoApplication's statics start as in a new
 * process (Robolectric keeps statics across tests, while it gives each test fresh files and settings).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshProcess() throws Exception {
        StandInServer.start();
        KoApplication.baseUrl = null;
        KoApplication.domain = 3;
        KoApplication.prefs = null;
        KoApplication.account = null;
        KoApplication.accountExt = null;
        KoApplication.allowedMps = null;
        KoApplication.allowedMpsAll = false;
        KoApplication.mijnKerken = null;
        KoApplication.downloads = null;
        KoApplication.downloadProgress = null;
        KoApplication.downloadingUitzendingen = null;
        KoApplication.koUitzending = null;
        KoApplication.currentChurch = null;
        KoApplication.video_urls = null;
        KoApplication.audio_urls = null;
        KoApplication.kerk_fotos = null;
        KoApplication.kerken_live = null;
        KoApplication.isActivePlayer = false;
        KoApplication.appIsActive = false;
        KoApplication.showNumeric = false;
        KoApplication.useDpad = false;
    }

    @After
    public void endCastSession() {
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
    }

    /** Starts the app as the launcher does. */
    protected static KoMainActivity launch(Intent extras) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(KoMainActivity.class, intent).setup().get();
    }

    /** Runs the app until the condition holds (at most 10 s). */
    protected static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return Host.runUntil(10000, condition);
    }

    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
