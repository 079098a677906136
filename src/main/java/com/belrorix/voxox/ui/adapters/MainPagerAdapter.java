/*
 * Supplies a fixed four-page swipe sequence: three welcome-tour pages followed by a pre-login
 * prompt. getCount sets the page total, and getItem builds a new fragment for each requested
 * position from 0 to 3.
 */
package com.belrorix.voxox.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belrorix.voxox.ui.login.PreLoginPromptFragment;
import com.belrorix.voxox.ui.welcometour.WelcomeTourCallHistoryFragment;
import com.belrorix.voxox.ui.welcometour.WelcomeTourCallingFragment;
import com.belrorix.voxox.ui.welcometour.WelcomeTourMessagingFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
        // behavior flag 1: only the current page is resumed
        super(fragmentManager, 1);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new WelcomeTourCallHistoryFragment();
            case 1:
                return new WelcomeTourCallingFragment();
            case 2:
                return new WelcomeTourMessagingFragment();
            // Position 3, and any other position outside 0 to 2, gets the pre-login prompt.
            default:
                return new PreLoginPromptFragment();
        }
    }

    @Override
    public int getCount() {
        // Must stay in step with the switch above; a higher count would add further prompt pages
        // through the default branch.
        return 4;
    }
}
