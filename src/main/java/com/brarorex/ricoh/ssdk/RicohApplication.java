package com.brarorex.ricoh.ssdk;

import com.brarorex.android.common.MainApplication;
import com.brarorex.device.AppMode;
import com.brarorex.device.PlatformFactory;

/**
 * The application the Android host starts. The build flavour decides the app mode, and the
 * platform is the printer's SDK platform.
 */
public class RicohApplication extends MainApplication {

    @Override
    protected AppMode getAppMode() {
        return AppMode.valueOf(BuildConfig.FLAVOR);
    }

    @Override
    public PlatformFactory getPlatformFactory() {
        return () -> new PlatformImpl(this);
    }
}
