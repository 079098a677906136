/*
 * Displays a welcome tour page whose skip button forwards to the parent fragment's
 * WelcomeTourListener, which is captured in onAttach before any click.
 */
package com.belrorix.voxox.ui.welcometour;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.digi.omni.R;

public class WelcomeTourMessagingFragment extends Fragment {
    // ---- Fields --------------------------------------------------------------------------------
    private WelcomeTourListener listener;

    // ---- Create / Destroy ----------------------------------------------------------------------
    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        try {
            // The listener is the parent fragment, not the hosting activity, so this page must sit
            // inside a fragment that implements WelcomeTourListener.
            listener = (WelcomeTourListener) getParentFragment();
        }
        catch (ClassCastException e) {
            // Rethrown with a message naming the required interface, prefixed by the attached
            // context's toString.
            throw new ClassCastException(c.toString() + " must implement " +
                WelcomeTourListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_welcome_tour_messaging, c, false);

        Button buttonSkip = v.findViewById(R.id.welcomeTourActivity_messaging_skip);
        buttonSkip.setOnClickListener(v1 -> onSkipClicked(v1));

        return v;
    }

    // ---- Internal ------------------------------------------------------------------------------
    private void onSkipClicked(View v) {
        listener.skipTour();
    }
}
