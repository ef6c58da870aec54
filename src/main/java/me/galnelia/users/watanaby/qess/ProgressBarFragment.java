/*
 * Shows an indeterminate wait as a plain fragment whose whole view is the inflated progress-bar
 * layout; it keeps no state and adds nothing to the default lifecycle.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ProgressBarFragment extends Fragment {

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and empty.
     */
    public ProgressBarFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_progress_bar, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
