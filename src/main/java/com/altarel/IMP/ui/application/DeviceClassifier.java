/*
 * Classifies the running device once, as phone, tablet or TV, from system features, build
 * identifiers and the default display's metrics. The result is kept in a lazily created shared
 * instance, and its three predicates test the stored type.
 */
package com.altarel.IMP.ui.application;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceClassifier
{
    private final static class DeviceType
    {
        public final static byte PHONE = 0;
        public final static byte TABLET = 1;
        public final static byte TV = 2;
    }

    // ---- private static constants

    // Smallest screen width (in dp) from which a device counts as a tablet
    private static final int lowestLargeScreenWidthDP = 450;

    private byte deviceType;

    private static DeviceClassifier instance = null;

    private DeviceClassifier()
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        deviceType = DeviceType.PHONE;

        // A TV system feature, or a matching manufacturer with a model prefix, marks the device as
        // a TV, which skips the width check below.
        if (context.getPackageManager().hasSystemFeature("com.google.android.tv")
            || (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")))
            deviceType = DeviceType.TV;

        if (deviceType == DeviceType.PHONE)
        {
            // Uses the shorter side so that orientation does not matter: 1080x1920 px at density
            // 3.0 gives 360 dp and stays a phone, while 1600x2560 px at 2.0 gives 800 dp, at least
            // 450, and becomes a tablet.
            int smallestWidth = metrics.widthPixels < metrics.heightPixels ?
                    metrics.widthPixels : metrics.heightPixels;
            int smallestWidthInDp = (int) (smallestWidth / metrics.density);

            if (smallestWidthInDp >= lowestLargeScreenWidthDP)
                deviceType = DeviceType.TABLET;
        }
    }

    /**
     * Built on the first call; the type is computed then and never recomputed.
     */
    public static DeviceClassifier getInstance()
    {
        if (instance == null)
            instance = new DeviceClassifier();

        return instance;
    }

    // ---- public property accessors

    public boolean isTablet()
    {
        return deviceType == DeviceType.TABLET;
    }

    public boolean isTv()
    {
        return deviceType == DeviceType.TV;
    }

    public boolean isPhone()
    {
        return deviceType == DeviceType.PHONE;
    }
}
