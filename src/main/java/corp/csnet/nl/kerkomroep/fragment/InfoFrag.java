/*
 * Inflates the info layout and fills in the app's name and version from the package manager's
 * entry for the app's own package.
 */
package corp.csnet.nl.kerkomroep.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import corp.csnet.nl.kerkomroep.R;

/**
 * Shows the app's name and version, read from the package, above a short text. It has no numeric
 * key map.
 */
public class InfoFrag extends Fragment {

    private static final String TAG = "InfoFrag";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_info, container, false);
        PackageManager pm = requireContext().getPackageManager();
        try {
            // Flags 0 asks for the basic package info only. On NameNotFoundException the error is
            // logged and the view is still returned, with both text fields as the layout left
            // them.
            PackageInfo pi = pm.getPackageInfo(requireContext().getPackageName(), 0);
            ((TextView) view.findViewById(R.id.infoAppName)).setText(pm.getApplicationLabel(pi.applicationInfo));
            ((TextView) view.findViewById(R.id.infoVersion)).setText(getString(R.string.info_versie, pi.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception: " + e.getMessage(), e);
        }
        return view;
    }
}
