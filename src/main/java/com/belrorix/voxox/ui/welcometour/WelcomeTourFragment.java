package com.belrorix.voxox.ui.welcometour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.ui.adapters.MainPagerAdapter;
import com.belrorix.voxox.ui.login.BaseLoginFragment;

// The outer container for the tour.
// Inflates the view containing the ViewPager and provides the skipTour() method
// used by the inner page views.
public class WelcomeTourFragment extends BaseLoginFragment implements WelcomeTourListener {
    // ---- Fields --------------------------------------------------------------------------------
    private MainPagerAdapter adapter;
    private ViewPager pager;

    // ---- Create / Destroy ----------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_welcome_tour, c, false);

        pager = v.findViewById(R.id.pager);
        adapter = new MainPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        requestTitleRefresh();

        return v;
    }

    // ---- WelcomeTourListener -------------------------------------------------------------------
    @Override
    public void skipTour() {
        // Disable the tour
        SessionManager.INSTANCE.disableFlag1005(VoxoxApp.getInstance());

        // Move the pager to page index 3
        pager.setCurrentItem(3, true);
    }
}
