package com.telvetro.ace;

import android.app.Fragment;

/**
 * A step of the splash screen shown in its fragment container.
 */
public abstract class AceSplashActivitySubFragmentAbstract extends Fragment {
    protected AceSplashActivityAbstract getAceSplashActivity() {
        return (AceSplashActivityAbstract) getActivity();
    }
}
