/*
 * Holds app-wide state in static fields and loads it at start-up. preInit picks a server base URL
 * from the stored server flag, reads the saved mijnKerken map, the account strings and the
 * downloads map from private storage, and copies user settings from KoSharedPrefs into static
 * flags. init runs preInit and, when an account is stored, queues a command 6 request, while
 * refreshMijnKerken queues a command 9 request for the saved keys. DownloadXmlTask runs these
 * requests through XmlParser and writes each result into allowedMps or mijnKerken, saving the
 * latter with putMijnKerken. domain must be settled before any file or preference name that embeds
 * it is built.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.cast.framework.CastSession;

import corp.csnet.nl.kerkomroep.fragment.DownloadsFrag;
import corp.csnet.nl.kerkomroep.xml.XmlParser;
import corp.csnet.nl.kosharedlibrary.KoStatics.KoXmlMessageAllowed;
import corp.csnet.nl.kosharedlibrary.KoStatics.KoXmlMessageKerken;
import corp.csnet.nl.kosharedlibrary.KoStatics.KoXmlMessageKi.MediaItem;
import corp.csnet.nl.kosharedlibrary.KoStatics.KoXmlMessageUitzending;
import corp.csnet.nl.kosharedlibrary.KoStatics.RequestType;
import corp.csnet.nl.kosharedlibrary.KoStatics.WebRequest;
import corp.csnet.nl.kosharedlibrary.KoStatics.WebResponse;
import corp.csnet.nl.kosharedlibrary.helpers.KoPrefs;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Most fields are static, so every activity, fragment or service in the process reads and writes
 * the same values; the maps stay null until something assigns them, except mijnKerken and
 * downloads, which preInit fills.
 */
public class KoApplication extends Application {

    private static final String TAG = "KoApplication";

    public static final String PREF_FILENAME = "settings";
    public static final String MYK_FILENAME = "myK";
    public static final String DOWNLOADS_FILENAME = "KoDownloads";
    public static String baseUrl;
    /**
     * Server selector used by preInit's switch; it is also appended to the mijnKerken file name
     * and the settings preference name, so each server keeps its own copy. The default 3 matches
     * the default of getServerFlag.
     */
    public static int domain = 3;
    public static DownloadsFrag updatableFragment;
    public static Bitmap currentBitmap;
    public static String currentBitmapUrl;
    public static MediaItem currentMediaItem;
    public static KoXmlMessage currentMessage;
    public static KoXmlMessageUitzending koUitzending;
    public static KoXmlMessageKerken currentChurch;
    public static KoXmlMessage koMessage;
    public static Map<String, Boolean> kerken_live;
    public static Map<String, KoXmlMessage> mijnKerken;
    public static Map<String, Integer> downloadProgress;
    public static Map<String, KoXmlMessage> downloads;
    public static Map<String, String> kerk_fotos;
    public static CastSession mCastSession;
    public static Map<String, String> video_urls;
    public static Map<String, String> audio_urls;
    public static Map<String, KoXmlMessage> downloadingUitzendingen;
    public static NotificationManager nManager;
    public static String account;
    public static String accountExt;
    public static KoXmlMessageAllowed allowedMps;
    public static boolean allowedMpsAll;
    public static HashSet<String> mpSet;

    /**
     * onCreate clears it on screens below the large size class; nothing in this class sets it back
     * to true.
     */
    public static boolean largeScreen = true;
    public static int geoLoc_radius = 10;
    public static String favKerk;

    public static SharedPreferences prefs;
    public static boolean appIsActive;
    public static boolean isActivePlayer;
    public static boolean isCasting;

    public static boolean hideClosedChurch;
    public static boolean startFs = true;
    public static boolean audioInBackground;
    public static boolean keepScreenOn;
    public static boolean useDpad;
    public static boolean showNumeric;
    public static boolean debugBuild;

    private static Context context;
    /**
     * Marks a DownloadXmlTask request as in progress; doInBackground sets it, and onPostExecute or
     * a failed parser construction clears it.
     */
    private boolean taskActive;

    @Override
    public void onCreate() {
        // Masking screenLayout leaves only the size class, so small and normal screens compare
        // below large and clear largeScreen, while large and xlarge keep it true.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
            largeScreen = false;

        super.onCreate();

        // Kept statically so getAppContext and getUserAgent work from code that has no Context; it
        // is null until this line runs.
        context = getApplicationContext();

        // The channel that the player, download and push notifications post to (Android 8 and up).
        nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nManager.createNotificationChannel(new NotificationChannel("KO_CH_ID", "Kerkomroep", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Builds a string of the form label/versionName (Android release; brand; model) from the app
     * label and the package info; with no context yet, or when the lookup or the formatting
     * throws, the fixed fallback string is returned instead.
     */
    public static String getUserAgent() {
        Context context = getAppContext();
        if (context != null) {
            String applicationName = context.getString(context.getApplicationInfo().labelRes);
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                return String.format("%s/%s (Android %s; %s; %s)", applicationName, pi.versionName, Build.VERSION.RELEASE, Build.BRAND, Build.MODEL);
            } catch (NullPointerException | IllegalFormatException | PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Exception: " + e.getMessage(), e);
            }
        }
        return "Kerkomroep (Android)";
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; with no active network the result is false.
     */
    public boolean checkNetwork() {
        // check if the current network is available
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
    }

    public void preInit() {
        // A stored value that is not a number leaves domain unchanged, which is 3 on first start.
        try {
            // To allow overriding server setting with settings
            domain = Integer.parseInt(KoSharedPrefs.getServerFlag(this));
        } catch (Exception e) {
            // Just ignore conversion error
        }
        // Values 1 to 4 each select a server base URL; any other value leaves baseUrl unchanged,
        // which is null if it was never set.
        switch (domain) {
            case 1:
                baseUrl = "https://www.dev.broadcast.example/xml/index.php";
                break;
            case 2:
                baseUrl = "https://www-acc.broadcast.example/xml/index.php";
                break;
            case 3:
                baseUrl = "https://www.broadcast.example/xml/index.php";
                break;
            case 4:
                baseUrl = "https://www.test.broadcast.example/xml/index.php";
                break;
            default:
                break;
        }
        // These run after domain is settled because refreshMijnKerken and refreshAccount build
        // their file and preference names from it; for domain 3 they read the file myK3 and the
        // preferences settings3.
        refreshMijnKerken();
        refreshAccount();
        refreshDownloads();

        // Copies the saved settings into static flags so other code can read them without a
        // Context; each one falls back to its KoSharedPrefs default when unset.
        hideClosedChurch = KoSharedPrefs.getShowClosedChurchFlag(this);
        startFs = KoSharedPrefs.getStartFullScreenFlag(this);
        audioInBackground = KoSharedPrefs.getAudioInBackgroundFlag(this);
        keepScreenOn = KoSharedPrefs.getKeepScreenOnFlag(this);
        useDpad = KoSharedPrefs.getuseDpad(this);
        showNumeric = KoSharedPrefs.getShowNumeric(this);
        mpSet = (HashSet) KoSharedPrefs.getMyMountpoints(this);
        geoLoc_radius = KoSharedPrefs.getGeoLocRadius(this);
        favKerk = KoSharedPrefs.getFavKerk(this);
    }

    /**
     * Full start-up: preInit, then, if refreshAccount found a non-empty account, a command 6
     * request carrying that account, whose answer onPostExecute stores in allowedMps.
     */
    public void init() {
        preInit();

        if (account != null && !account.isEmpty()) {
            WebRequest webRequest = new WebRequest();
            Map<String, String> arguments = new HashMap<>();
            arguments.put("account", account);
            webRequest.target = RequestType.webservice;
            webRequest.command = 6;
            webRequest.arguments = arguments;
            new DownloadXmlTask().execute(webRequest);
        }
    }

    /**
     * Loads account and accountExt only on the first call, since prefs stays non-null afterwards;
     * later calls do nothing, even if domain has changed since.
     */
    public void refreshAccount() {
        if (prefs == null) {
            // The preference file name includes domain, for example settings3, and missing keys
            // give empty strings rather than null.
            prefs = new KoPrefs(this, getSharedPreferences(PREF_FILENAME + domain , MODE_PRIVATE));
            account = prefs.getString("foo", "");
            accountExt = prefs.getString("bar", "");
        }
    }

    /**
     * Serialises the whole mijnKerken map with Java object serialization into a private file per
     * domain, overwriting the previous contents; a null map writes nothing, and I/O errors are
     * logged rather than thrown.
     */
    public void putMijnKerken() {
        String filename = MYK_FILENAME+domain;

        try {
            if (mijnKerken != null) {
                FileOutputStream fos = getApplicationContext().openFileOutput(filename, MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(mijnKerken);
                os.close();
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File not found: " + filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like putMijnKerken for the downloads map, but the file name has no domain suffix, so
     * all servers share one downloads file.
     */
    public void putDownloads() {
        try {
            if (downloads != null) {
                FileOutputStream fos = getApplicationContext().openFileOutput(DOWNLOADS_FILENAME, MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(downloads);
                os.close();
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File not found: " + DOWNLOADS_FILENAME);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the saved mijnKerken map, queues a command 9 request (requestAction 6) listing its
     * keys so onPostExecute can refresh or drop each entry, and returns the map; the result is
     * never null, and it is an empty LinkedHashMap when nothing could be read.
     */
    public Map<String, KoXmlMessage> refreshMijnKerken() {
        boolean gotValues = false;
        String filename = MYK_FILENAME + domain;

        WebRequest webRequest = new WebRequest();
        Map<String, String> arguments = new HashMap<>();
        webRequest.target = RequestType.webservice;
        webRequest.command = 9;
        webRequest.requestAction = 6;

        // try-with-resources closes both streams on every path, including the exceptions caught
        // below.
        try (FileInputStream fis = getApplicationContext().openFileInput(filename);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // The cast is unchecked: a file holding Integer keys reads without error here, and the
            // mismatch only shows when a key is used as a String in the loop, where the
            // ClassCastException falls into the generic catch and leads to the fallback below.
            mijnKerken = (Map) is.readObject();
            if (mijnKerken != null && !mijnKerken.isEmpty()) {
                for (Map.Entry<String, KoXmlMessage> mijnKerk : mijnKerken.entrySet()) {
                    arguments.put(mijnKerk.getKey(), mijnKerk.getKey());
                }
                webRequest.arguments = arguments;
                new DownloadXmlTask().execute(webRequest);
                gotValues = true;
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File not found: " + filename);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Failed to read mijnKerken from file: " + filename);
        } catch (IOException e) {
            Log.w(TAG, "Failed to read mijnKerken from file: " + filename);
        } catch (Exception e) {
            Log.w(TAG, "Failed to read mijnKerken from file: " + filename);
        }
        // gotValues stays false on a missing file, a read error, an empty map or the key-type
        // mismatch above, so each of those cases tries the integer-key reading.
        if (!gotValues) {
            // Fall back to the older file layout with integer keys
            mijnKerken = new LinkedHashMap<>();
            Map<Integer, KoXmlMessage> map;
            try (FileInputStream fis = getApplicationContext().openFileInput(filename);
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                map = (Map) is.readObject();
                if (map != null && !map.isEmpty()) {
                    for (Map.Entry<Integer, KoXmlMessage> mijnKerk : map.entrySet()) {
                        // Integer keys become five-digit zero-padded strings, so 42 becomes 00042
                        // and 12345 stays 12345, and Locale.US keeps the digits ASCII. The
                        // converted map reaches the file only when a command 9 reply triggers
                        // putMijnKerken.
                        String key = String.format(Locale.US, "%05d", mijnKerk.getKey());
                        arguments.put(key, key);
                        KoXmlMessage kerk = mijnKerk.getValue();
                        mijnKerken.put(key, kerk);
                    }
                    webRequest.arguments = arguments;
                    new DownloadXmlTask().execute(webRequest);
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG, "File not found: " + filename);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "Failed to read mijnKerken from file: " + filename);
            } catch (IOException e) {
                Log.w(TAG, "Failed to read mijnKerken from file: " + filename);
            } catch (Exception e) {
                Log.w(TAG, "Failed to read mijnKerken from file: " + filename);
            }
        }
        if (mijnKerken == null)
            mijnKerken = new LinkedHashMap<>();
        return mijnKerken;
    }

    /**
     * Creates an empty downloads file when none exists and deserialises only when the file has
     * content, since an empty stream cannot be read as an object; any error leaves downloads as it
     * was, and a map still null afterwards becomes an empty LinkedHashMap.
     */
    public void refreshDownloads() {
        try {
            File f = getApplicationContext().getFileStreamPath(DOWNLOADS_FILENAME);
            if (!f.exists()) {
                if (f.createNewFile())
                    Log.w(TAG, "Created file " + f.getAbsolutePath());
            }
            if (f.length() > 0) {
                FileInputStream fi = getApplicationContext().openFileInput(DOWNLOADS_FILENAME);
                ObjectInputStream oi = new ObjectInputStream(fi);
                downloads = (Map) oi.readObject();
                oi.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (downloads == null)
            downloads = new LinkedHashMap<>();
    }

    /**
     * Runs one WebRequest through XmlParser off the main thread and applies the WebResponse to the
     * static state on the main thread; only the first request argument is used.
     */
    private class DownloadXmlTask extends AsyncTask<WebRequest, Void, WebResponse> {

        @Override
        protected WebResponse doInBackground(WebRequest... wq) {
            // If another request is marked active, this waits two seconds once; if it is still
            // active after that, this request is dropped and null is returned.
            if (taskActive) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            if (!taskActive) {
                taskActive = true;
                XmlParser p = null;
                try {
                    // The parser is built from the request and its webResponse is returned; if
                    // construction throws, the flag is cleared and null goes to onPostExecute,
                    // which then does nothing.
                    p = new XmlParser(wq[0]);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                    taskActive = false;
                }
                if (p != null)
                    return p.webResponse;
                else
                    return null;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(WebResponse rw) {
            // Cleared first so that a later request can still run even if applying this response
            // throws.
            taskActive = false;
            try {
                if (rw != null) {
                    if (rw.resultSet != null) {
                        // The command 6 answer is read from key 1 of the result set.
                        if (rw.webrequest.command == 6 && rw.resultSet.containsKey("1")) {
                            allowedMps = (KoXmlMessageAllowed) rw.resultSet.get("1");
                            // Only a list of exactly one entry equal to all sets allowedMpsAll; it
                            // is never reset to false in this class.
                            if (allowedMps.mp.size() == 1 && allowedMps.mp.get(0).contentEquals("all")) {
                                allowedMpsAll = true;
                            }
                        } else if (rw.webrequest.command == 9 && mijnKerken != null) {
                            if (!rw.resultSet.isEmpty()) {
                                for (Map.Entry<String, KoXmlMessage> c : rw.resultSet.entrySet()) {
                                    // A value of another type throws ClassCastException, which the
                                    // outer catch prints, so putMijnKerken is skipped for that
                                    // reply.
                                    KoXmlMessageKerken kerk = (KoXmlMessageKerken) c.getValue();
                                    if (kerk.id != null) {
                                        try {
                                            mijnKerken.put(kerk.id, kerk);
                                        } catch (NumberFormatException e) {
                                            Log.e(TAG, "Exception: " + e.getMessage(), e);
                                        }
                                    } else {
                                        mijnKerken.remove(c.getKey());
                                    }
                                }
                            } else {
                                mijnKerken.clear();
                            }
                            putMijnKerken();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static getters and setters for user settings in the ko_prefs file, except the mountpoint
     * set, which lives in ko_not_prefs; each call opens the preferences itself, so any Context
     * works. The setters use commit, which writes synchronously.
     */
    public static class KoSharedPrefs {

        public static final String PREFS_NAME = "ko_prefs";
        public static final String PREFS_NOT_NAME = "ko_not_prefs";

        public static boolean getShowClosedChurchFlag(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(context.getString(R.string.prefs_show_closed_church_key), false);
        }

        public static boolean getStartFullScreenFlag(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Below the large size class this returns true whatever is stored; on large screens
            // the stored flag defaults to true.
            if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                return prefs.getBoolean(context.getString(R.string.prefs_start_full_screen_key), true);
            else
                return true;
        }

        public static boolean getAudioInBackgroundFlag(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(context.getString(R.string.prefs_audio_in_background_key), false);
        }

        public static String getServerFlag(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The default 3 matches the initial value of domain, so an unset preference selects
            // the same server.
            return prefs.getString(context.getString(R.string.prefs_server_key), "3");
        }

        public static boolean getVideoStreamType(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(context.getString(R.string.prefs_arch_hls), false);
        }

        public static boolean getuseDpad(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(context.getString(R.string.prefs_dpad), false);
        }

        public static boolean getShowNumeric(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(context.getString(R.string.prefs_numeric), false);
        }

        public static boolean getKeepScreenOnFlag(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(context.getString(R.string.prefs_keep_screen_on_key), false);
        }

        public static boolean getuseMediaBoxConfiguration(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(context.getString(R.string.prefs_mediabox), false);
        }

        public static Set<String> getMyMountpoints(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NOT_NAME, Context.MODE_PRIVATE);
            // An unset key returns a new empty HashSet.
            return prefs.getStringSet(context.getString(R.string.prefs_mountpoints_key), new HashSet<String>());
        }

        public static int getGeoLocRadius(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The default 10 matches the initial value of geoLoc_radius.
            return prefs.getInt(context.getString(R.string.prefs_geoloc_key), 10);
        }

        public static String getFavKerk(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getString(context.getString(R.string.prefs_fav_kerk), "");
        }

        public static void setShowClosedChurchFlag(Context context, boolean b) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(context.getString(R.string.prefs_show_closed_church_key), b);
            editor.commit();
        }

        public static void setStartFullScreenFlag(Context context, boolean b) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(context.getString(R.string.prefs_start_full_screen_key), b);
            editor.commit();
        }

        public static void setAudioInBackgroundFlag(Context context, boolean b) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(context.getString(R.string.prefs_audio_in_background_key), b);
            editor.commit();
        }

        public static void setServerFlag(Context context, String i) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(context.getString(R.string.prefs_server_key), i);
            editor.commit();
        }

        public static void setMyMountpoints(Context context, Set<String> s) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NOT_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // clear empties the whole ko_not_prefs file before writing, so the new set fully
            // replaces the old one and no other key in that file survives.
            editor.clear();
            editor.putStringSet(context.getString(R.string.prefs_mountpoints_key), s);
            editor.commit();
        }

        public static void setGeoLocRadius(Context context, int i) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(context.getString(R.string.prefs_geoloc_key), i);
            editor.commit();
        }

        public static void setFavKerk(Context context, String c) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(context.getString(R.string.prefs_fav_kerk), c);
            editor.commit();
        }

        public static void setKeepScreenOnFlag(Context context, boolean b) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(context.getString(R.string.prefs_keep_screen_on_key), b);
            editor.commit();
        }

    }

}
