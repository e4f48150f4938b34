/*
 * Broadcast receiver that starts MxDataWedgeCSPService for any intent delivered to it. It also
 * holds constants the package shares: the log tag, the debug flag and the framework's component
 * names.
 */
package com.zalvidor.emdk.mxframework.datawedgecsp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the start intent and starts MxDataWedgeCSPService.
 */

public class StartDataWedgeCSPService extends BroadcastReceiver
{

    // log tag
    public final static String SAMPLE_TAG = "MxDataWedgeCSPService";

    // debug flag
    public static boolean debugEnabled = false;

    /**
     * Used both as the package to bind to and as the only caller package that isCallerFramework
     * accepts.
     */
    static final String FRAMEWORK_PACKAGE_NAME = "com.zalvidor.emdk.mxframework";

    static final String FRAMEWORK_CLASS_NAME = "com.zalvidor.emdk.mxframework.MxFrameworkService";

    // Handle start intent
    @Override
    public void onReceive(Context context, Intent request)
    {

        if (debugEnabled)
        {
            Log.i(StartDataWedgeCSPService.class.getSimpleName(),
                    "Start MxDataWedgeCSPService based on receiving this intent:"
                            + request);
        }

        // start the DataWedge CSP service
        Intent serviceIntent = new Intent(context, MxDataWedgeCSPService.class);
        // The first start creates the service and runs onCreate; each start, repeats included,
        // leads to onStartCommand and a new bind.
        context.startService(serviceIntent);
    }

}
