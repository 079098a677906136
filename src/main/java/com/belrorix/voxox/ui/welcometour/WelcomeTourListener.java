package com.belrorix.voxox.ui.welcometour;

public interface WelcomeTourListener {

    /**
     * Called when the user skips the tour. */
    void skipTour();
}
