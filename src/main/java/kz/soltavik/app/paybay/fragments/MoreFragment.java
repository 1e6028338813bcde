/*
 * Shows the "more" menu layout with a profile row and an about row. Each row's click opens a fresh
 * ProfileFragment or AboutFragment through MainActivity's navigation.
 */
package kz.soltavik.app.paybay.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;

public class MoreFragment extends Fragment {



    public MoreFragment() {
        // Required empty public constructor

    }


    /**
     * The two clickable rows of the inflated layout, looked up once in onViewCreated.
     */
    private ConstraintLayout profile;
    private ConstraintLayout about;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If a row id is missing from the layout, findViewById returns null and setting its
        // listener throws. The catch then only logs, leaving that row, and any row set up after
        // it, without a click listener.
        try {
            profile = view.findViewById(R.id.f_more_myprofile);
            about = view.findViewById(R.id.f_more_about);

            // The cast needs the host to be MainActivity. Each click pushes a new fragment under
            // the TAB_MORE tag.
            profile.setOnClickListener(v -> ((MainActivity)getActivity()).pushFragments(MainActivity.TAB_MORE,new ProfileFragment(),true));
            about.setOnClickListener(v -> ((MainActivity)getActivity()).pushFragments(MainActivity.TAB_MORE,new AboutFragment(),true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
