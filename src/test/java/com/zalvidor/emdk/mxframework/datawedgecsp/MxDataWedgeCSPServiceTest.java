/*
 * Runs the DataWedge CSP service under Robolectric, with MxFrameworkService standing in for the
 * framework. send binds a fresh service and forges the binder's calling uid and its package name,
 * so the service sees either the framework or another package. The tests cover registration after
 * the start broadcast, the version query, refused callers and DSD versions, query errors, and the
 * timestamp signer.
 */
package com.zalvidor.emdk.mxframework.datawedgecsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalvidor.emdk.mxframework.IMxFramework;
import com.zalvidor.emdk.mxframework.MxFrameworkService;
import com.zalvidor.emdk.mxframework.security.TimestampSigner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class MxDataWedgeCSPServiceTest
{
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * For example, query("DataWedge", "4.2", "Version") gives one characteristic holding one
     * parm-query named Version.
     */
    static String query(String type, String version, String parm)
    {
        return "<wap-provisioningdoc><characteristic type=\"" + type + "\" version=\"" + version
                + "\"><parm-query name=\"" + parm + "\"/></characteristic></wap-provisioningdoc>";
    }

    /** Binds the CSP as the framework would, from a caller with the given package name. */
    String send(String callerPackage, String request) throws Exception
    {
        // Both steps are needed. The uid alone has no package, and the name is only looked up for
        // the uid the binder reports as calling.
        shadowOf(app.getPackageManager()).setNameForUid(10042, callerPackage);
        ShadowBinder.setCallingUid(10042);
        return IMxFramework.Stub.asInterface(Robolectric.buildService(MxDataWedgeCSPService.class)
                .create().get().onBind(new Intent())).processXmlRequest(request, null);
    }

    String fromFramework(String request) throws Exception
    {
        return send(StartDataWedgeCSPService.FRAMEWORK_PACKAGE_NAME, request);
    }

    /**
     * Follows the device flow: the broadcast reaches the receiver, the receiver asks for the
     * service, the service is started, and it registers with the framework.
     */
    @Test
    public void startBroadcastRegistersCopiesDsdAndStops() throws Exception
    {
        MxFrameworkService framework = DataWedgeCspExample.registerFramework(app);
        byte[] dsd = app.getAssets().open("DataWedge.dsd").readAllBytes();
        File dsdFile = new File(DataWedgeCspExample.dsdFilePath(app));
        dsdFile.getParentFile().mkdirs();
        // Deleting the file first means the later byte comparison can only pass if the service
        // wrote the file itself.
        dsdFile.delete();

        app.sendBroadcast(new Intent(app, StartDataWedgeCSPService.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MxDataWedgeCSPService.class.getName(), started.getComponent().getClassName());
        ServiceController<MxDataWedgeCSPService> csp = Robolectric
                .buildService(MxDataWedgeCSPService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, framework.requests.size());
        // The regex fixes the registration's outline: DsdFile must carry the resolved path, and
        // ETV must be exactly 512 upper-case hex digits.
        assertTrue(framework.requests.get(0), framework.requests.get(0).matches(
                "<wap-provisioningdoc><characteristic type=\"CspMgr\">.*<parm name=\"DsdFile\" value=\""
                        + dsdFile + "\"/>.*<parm name=\"ETV\" value=\"[0-9A-F]{512}\"/></characteristic></wap-provisioningdoc>"));
        assertArrayEquals(dsd, Files.readAllBytes(dsdFile.toPath()));
        // Waits for every child process of the test JVM to exit, so the permission check below
        // does not race a process still changing the file.
        ProcessHandle.current().children().forEach(chmod -> chmod.onExit().join());
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(dsdFile.toPath())));
        // Exactly one connection unbound means the service released its framework binding before
        // stopping.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(csp.get()).isStoppedBySelf());
    }

    @Test
    public void versionQueryGetsTheManifestVersionName() throws Exception
    {
        // The parm-query becomes a parm with value 1.0, while type and version are echoed from the
        // request.
        assertEquals("<wap-provisioningdoc><characteristic type=\"DataWedge\" version=\"4.2\">"
                + "<parm name=\"Version\" value=\"1.0\"/></characteristic></wap-provisioningdoc>",
                fromFramework(query("DataWedge", "4.2", "Version")));
    }

    @Test
    public void refusesOtherCallersAndNewerDsdVersions() throws Exception
    {
        // The refused reply is a characteristic-error naming the reason, and it leaves the
        // original parm-query unanswered.
        assertEquals("<wap-provisioningdoc><characteristic-error type=\"DataWedge\" desc=\"Caller is Unauthorized\">"
                + "<parm-query name=\"Version\"/></characteristic-error></wap-provisioningdoc>",
                send("com.example.other", query("DataWedge", "4.2", "Version")));
        // Version 4.3 is above the supported 4.2, so it is refused even though the caller is the
        // framework.
        assertEquals("<wap-provisioningdoc><characteristic-error type=\"DataWedge\" desc=\"The DSD version is higher than current supported DSD 4.2\">"
                + "<parm-query name=\"Version\"/></characteristic-error></wap-provisioningdoc>",
                fromFramework(query("DataWedge", "4.3", "Version")));
    }

    @Test
    public void answersQueryErrors() throws Exception
    {
        // A type other than DataWedge is answered with a Reason parm-error, not with the caller's
        // query.
        assertEquals("<wap-provisioningdoc><characteristic-error type=\"DataWedge\" desc=\"Query Error\">"
                + "<parm-error name=\"Reason\" value=\"Not Found\" desc=\"Characteristic Types is not DataWedge\"/>"
                + "</characteristic-error></wap-provisioningdoc>",
                fromFramework(query("Clock", "4.2", "Version")));
        // An unanswerable parm under the right type and version gives a characteristic-error with
        // an empty desc.
        assertEquals("<wap-provisioningdoc><characteristic-error type=\"DataWedge\" desc=\"\">"
                + "<parm-query name=\"ProfileName\"/></characteristic-error></wap-provisioningdoc>",
                fromFramework(query("DataWedge", "4.2", "ProfileName")));
    }

    @Test
    public void malformedKeySignsNothing()
    {
        // A key this malformed yields an empty signature instead of an exception.
        assertEquals("", new TimestampSigner().signTimestamp("ABCDEF"));
    }
}
