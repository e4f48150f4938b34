package com.zalvidor.emdk.mxframework.datawedgecsp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.zalvidor.emdk.mxframework.IMxFramework;
import com.zalvidor.emdk.mxframework.MxFrameworkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the CSP from its start broadcast, doing only the device's and the framework's part, then
 * sends it the requests of the file that -Drequests names, one on each line.
 */
@RunWith(RobolectricTestRunner.class)
public class DataWedgeCspExample
{
    static final int FRAMEWORK_UID = 10042;

    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();

        // 1. the framework's service answers the bind, and the DsdFile folder exists
        MxFrameworkService framework = registerFramework(app);
        File dsdFile = new File(dsdFilePath(app));
        dsdFile.getParentFile().mkdirs();

        // 2. the start broadcast
        app.sendBroadcast(new Intent(app, StartDataWedgeCSPService.class));
        shadowOf(Looper.getMainLooper()).idle();

        // 3. the system starts the service that the receiver asked for
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MxDataWedgeCSPService.class, started).create()
                .startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // 4. what the framework received
        System.out.println("Started: " + started);
        for (String registration : framework.requests)
        {
            System.out.println("Registration: " + registration);
        }
        System.out.println("DSD file " + dsdFile + " exists: " + dsdFile.exists());

        // 5. the framework binds the CSP
        IBinder csp = Robolectric.buildService(MxDataWedgeCSPService.class).create().get()
                .onBind(new Intent());
        shadowOf(app.getPackageManager()).setNameForUid(FRAMEWORK_UID,
                StartDataWedgeCSPService.FRAMEWORK_PACKAGE_NAME);
        ShadowBinder.setCallingUid(FRAMEWORK_UID);

        // 6. and sends it each request
        for (String request : Files.readAllLines(
                Paths.get(System.getProperty("requests", "example/requests.txt"))))
        {
            if (request.trim().length() > 0)
            {
                System.out.println("Request: " + request);
                System.out.println("Reply:   "
                        + IMxFramework.Stub.asInterface(csp).processXmlRequest(request, null));
            }
        }
    }

    /** Starts the framework's stand-in and has it answer the CSP's bind. */
    static MxFrameworkService registerFramework(Application app)
    {
        MxFrameworkService framework = Robolectric.setupService(MxFrameworkService.class);
        ComponentName frameworkName = new ComponentName(
                StartDataWedgeCSPService.FRAMEWORK_PACKAGE_NAME,
                StartDataWedgeCSPService.FRAMEWORK_CLASS_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(frameworkName), frameworkName, framework.onBind(null));
        return framework;
    }

    /** The DsdFile value of the registration asset. */
    static String dsdFilePath(Application app) throws Exception
    {
        String registration = new Scanner(app.getAssets().open("RegisterCSP.xml"), "UTF-8")
                .useDelimiter("\\A").next();
        Matcher m = Pattern.compile("name=\"DsdFile\" value=\"([^\"]*)\"").matcher(registration);
        m.find();
        return m.group(1);
    }
}
