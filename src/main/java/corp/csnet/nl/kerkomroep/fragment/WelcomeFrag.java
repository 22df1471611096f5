/*
 * Shows a fixed welcome screen: onCreateView inflates frag_welcome without attaching it to the
 * container, and the fragment keeps no state and sets no listeners.
 */
package corp.csnet.nl.kerkomroep.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import corp.csnet.nl.kerkomroep.R;

public class WelcomeFrag extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_welcome, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
