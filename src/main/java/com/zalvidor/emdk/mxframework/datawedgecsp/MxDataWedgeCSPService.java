/*
 * Background service that registers this DataWedge plugin with the framework service and then
 * answers the framework's queries. onCreate loads the signing key text, reads RegisterCSP.xml from
 * assets, and copies DataWedge.dsd to the path that file names. onStartCommand binds to the
 * framework, and FrameworkServiceConnection sends the registration and stops the service. Incoming
 * requests arrive through DataWedgeRequestHandler, which calls isCallerFramework,
 * isVersionSupported and queryDataWedge here. registerXml, frameworkService and encryptedKey are
 * package-visible state shared with those two classes.
 */
package com.zalvidor.emdk.mxframework.datawedgecsp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlUtils;
import com.zalvidor.emdk.mxframework.IMxFramework;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class MxDataWedgeCSPService extends Service
{
    /**
     * Registration XML read in onCreate; FrameworkServiceConnection inserts the signed timestamp
     * into a parsed copy of it.
     */
    String registerXml = null;

    /**
     * Framework proxy, set and cleared only by FrameworkServiceConnection.
     */
    IMxFramework frameworkService;

    /**
     * Static, so FrameworkServiceConnection reads it through the class name; it is assigned in
     * onCreate before any bind happens.
     */
    static String encryptedKey;

    /**
     * The same instance is needed for bindService and unbindService, so it is created once per
     * service object.
     */
    ServiceConnection frameworkConnection = new FrameworkServiceConnection(this);

    // request handler
    final private IMxFramework.Stub frameworkBinder = new DataWedgeRequestHandler(
            this);

    // read asset to string
    private String readAssetText(String fileName)
    {
        // Each line is trimmed and appended with no separator, so indented XML becomes one line:
        // "<a>" followed by "  <b/>" gives "<a><b/>". On any failure the exception is printed and
        // null is returned.
        StringBuilder sb = null;
        String sReturn = null;

        try
        {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    getAssets().open(fileName)));
            sb = new StringBuilder();
            String line = null;

            while ((line = r.readLine()) != null)
            {
                sb.append(line.trim());
            }
            r.close();
            sReturn = sb.toString();

            if (StartDataWedgeCSPService.debugEnabled)
            {
                Log.d(StartDataWedgeCSPService.SAMPLE_TAG,
                        "getXml: >> sb.toString() = " + sb.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return sReturn;
    }

    /**
     * The request's DataWedge text is compared as a float against 4.2. "4.1" and "4.2" pass, "4.3"
     * fails, and "4.10" passes because it parses to 4.1. A request without that text passes. Text
     * that is not a number makes Float.valueOf throw NumberFormatException, which is not caught
     * here.
     */
    boolean isVersionSupported(XmlDocument xmlDocument)
    {

        final String sMaxDsdVersion = "4.2";
        // Check whether the requested DSD version is supported
        boolean dsdVersionMatch = true;
        String dsdVersionValue = XmlUtils.getElementText(xmlDocument,
                "DataWedge");

        if (dsdVersionValue != null)
        {
            float fDsdVersion = Float.valueOf(dsdVersionValue);
            float fMaxDsdVer = Float.valueOf(sMaxDsdVersion);

            if (!(fDsdVersion <= fMaxDsdVer))
            {
                dsdVersionMatch = false;
            }
        }


        if (dsdVersionMatch == false)
        {
            return false;
        }

        return true;
    }

    /**
     * A first child not named DataWedge, compared without case, yields a Query Error document
     * whose Reason is Not Found. Otherwise each raw parameter named Version is filled with this
     * package's versionName, and the request is returned with its tokens replaced. With no such
     * parameter, the reply marks the parameter query as not supported.
     */
    final String queryDataWedge(String query)
    {

        String replyXml = "";

        String attrNames[] = new String[1];
        String attrValues[] = new String[1];
        String attrDescs[] = new String[1];

        XmlDocument xmlDoc = new XmlDocument(query);
        String[] elements;

        // expecting Characteristic_Type is 'DataWedge'
        elements = XmlUtils.listChildNames(xmlDoc);

        if (elements[0].equalsIgnoreCase("DataWedge") == false)
        {
            attrNames[0] = "Reason";
            attrValues[0] = "Not Found";

            attrDescs[0] = "Characteristic Types is not DataWedge";

            XmlDocument replyXmlDoc = XmlUtils.buildElementDocument(null,
                    "DataWedge", "Query Error", attrNames, attrValues,
                    attrDescs);
            replyXml = replyXmlDoc.toXmlString(false);
        }
        else
        {
            // Values to substitute into the query request.
            String[] attrValuesToBeReplaced;
            // Attribute names from the query request.
            String[] attribNames;
            attribNames = XmlUtils.getRawParamNames(xmlDoc, "DataWedge");
            if (attribNames.length > 0)
            {
                // One slot per parameter; slots for names other than Version stay null when they
                // are passed to replaceTokens.
                attrValuesToBeReplaced = new String[attribNames.length];
            }
            else
            {
                // With no parameters the loop below does nothing, and the reply is the
                // not-supported one.
                attrValuesToBeReplaced = null;
            }
            boolean bIsSupportedAttr = false;
            if (null != attribNames)
            {
                for (int i = 0; i < attribNames.length; i++)
                {
                    // Take version string as substitute
                    if (attribNames[i].equalsIgnoreCase("Version"))
                    {
                        // Get this package's version.
                        try
                        {

                            // versionName comes from this package's own manifest, not from the
                            // request.
                            String versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;

                            // The reply is rebuilt after each Version slot is filled. With names
                            // ["Version", "Foo"], the values passed are [versionName, null], and
                            // with repeated Version names the last rebuild carries all of them.
                            attrValuesToBeReplaced[i] = versionName;
                            // Update the version into query request string.
                            replyXml = XmlUtils.replaceTokens(xmlDoc,
                                    attribNames, attrValuesToBeReplaced);
                            bIsSupportedAttr = true;
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                            // A missing package still counts as supported, so no not-supported
                            // reply is built and replyXml keeps its initial value.
                            bIsSupportedAttr = true;
                        }

                    }
                }
                // If Query params not supported,default empty value is sent
                // to client.
                if (!bIsSupportedAttr)
                {
                    xmlDoc = XmlUtils.describeElement(xmlDoc, "DataWedge",
                            XmlDocument.EMPTY);
                    replyXml = XmlUtils
                            .serializeWithReplacement(xmlDoc, "DataWedge",
                                    XmlDocument.EMPTY, XmlDocument.EMPTY,
                                    "Param query is not supported");
                }
            }
        }

        return replyXml;
    }

    /**
     * Binds by explicit component to the framework package and class named in
     * StartDataWedgeCSPService; BIND_AUTO_CREATE starts that service if it is not running. A false
     * result is only logged, and then no connection callback comes, so nothing unbinds or stops
     * this service.
     */
    private void bindFrameworkService()
    {
        boolean bBind = false;

        Intent aidlIntent = new Intent();

        aidlIntent.setComponent(new ComponentName(
                StartDataWedgeCSPService.FRAMEWORK_PACKAGE_NAME,
                StartDataWedgeCSPService.FRAMEWORK_CLASS_NAME));

        bBind = bindService(aidlIntent, frameworkConnection,
                Context.BIND_AUTO_CREATE);

        if (bBind)
        {
            if (StartDataWedgeCSPService.debugEnabled)
            {
                Log.d(StartDataWedgeCSPService.SAMPLE_TAG,
                        "bindAidlMxFrameworkService:  bindServiceIntent="
                                + aidlIntent);
            }
        }
        else
        {
            if (StartDataWedgeCSPService.debugEnabled)
            {
                Log.e(StartDataWedgeCSPService.SAMPLE_TAG,
                        "bindAidlMxFrameworkService: bBind=" + bBind);
            }
        }
    }

    /**
     * Binder.getCallingUid gives the uid of the process making the current incoming binder call,
     * so this must run while that call is being handled. The package name for that uid is compared
     * with the framework package without regard to case.
     */
    final boolean isCallerFramework()
    {
        String nameForUid = getPackageManager().getNameForUid(Binder.getCallingUid());

        return nameForUid
                .equalsIgnoreCase(StartDataWedgeCSPService.FRAMEWORK_PACKAGE_NAME);
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1, then sets the file's mode by running
     * chmod as a separate process.
     */
    public void copyAssetToFile(String assetName, String outputPath)
    {

        // Both streams are closed whether or not the copy fails.
        try (InputStream is = getAssets().open(assetName);
                OutputStream os = new FileOutputStream(outputPath))
        {
            byte[] buffer = new byte[1024];
            int length;

            while ((length = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, length);
            }
            os.flush();
            os.close();
            is.close();

            // The owner may write the copied file and every user, the framework among them, may
            // read it. A failed copy is reported with its stack trace.
            Runtime.getRuntime().exec(new String[] { "chmod", "644", outputPath });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Every client gets the same handler object.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return frameworkBinder;
    }

    /**
     * Runs once before the first onStartCommand, so the key and the registration XML are ready
     * before the bind callback needs them.
     */
    @Override
    public void onCreate()
    {

        super.onCreate();

        // Hex text that TimestampSigner decodes and unmasks into the RSA private key used to sign
        // the registration timestamp.
        encryptedKey = "EC5ED863DEDDDCECD1DAD5F65A945A2BD1DDDDDDD9DCD85ED875EC5ED879DEDDDCDE5EDDDDDC0C33973329686CE211C81931955091B2E675621DC94868C44AE2200108547654893E01AC7806A3E5A5867DDFA1D711FA8215864AE9AB92831DEFA0B6DAFEC1676A60ABD9DE4CDF06A895566FAD4F42229C968D7BD46040FE86338A5217031B3BC75E317F4874C0810058A7E54604DB53B36461DA6A0642AAC185BD97DABB4DE20320CC4531D141776F2E4DEE8CE2210AC2878F3DDEF0574CE83D810D7F92069FC453F70F5530C925E5D0891BFD526A44E1CFE153A28729A2B2B05FF1A7431626BBF80742A06FC3276F6ABA7C87AA86E88292CC05BEB031F39A30B0B209632538D4F8B7073AB2FC6AD275611204A5DEE56FA4F873A4EF02EC4A02C675232824DDDEDFDDDCDDDE5EDDDDDC729EFB937B0683281DD39A89EAEAAE52EDCB96F96482FEFBF3546D8A9E3DD5A6889B6A2DEC9140EA13B8F7921D5456E2F6B4E115AEFABF4F6D571F58469C2ECF4D1DAAAFCF98CEEE71EEA5FC843AD65DA0C95CF048E4062CE0B315217B9875AD6F40B743EBB59203B6DC58092E6F7E264633694484DD0A4CF81E879BE760E15EAF52C3FF9FB51531F5B6301A1247F5E3A97D7029EA05EAD836E37D8A1E25339E38769A427D30DF705192DE65E0631A63E1132C611CCB2E1923A4E793097662C0CA2A11937A94CB297F52BD1842D754394F1AEFB0EB37961A217B6550B9922D08E733C6A685114269148BCD5E9E8FCE6FB7D41A023432E2A39510F65FCBA72F8DDE5D5DDC234098B92A2D1E6D39EA70C125366EF2609F3113ABF7C84358B3970939D46CF52E09CB97AF8AEE9900684C58F91504EDD4C6F988ED1BF4D62253ACF124AB65EB12ED82CEC1A3AA0DF9299823BA6532F3AB12BC5C26CE9AA9DE5ACEF29B7CD1FFE846ADCF2D78E1DB4F38ADA6457784BE049A5ECA2417E29937397C234C6E015FDE5D5DDC0D9C0D85F05D38791C922E9B83C7EA6BEB24057817DA2FC5BC0E09936264B2B613FA0C110C94A1365739A2E50FE85A49EEE1036408378BC8448D50480AC2DBB0740056E1D10B810163FFC6476D931506E1B02C40E3C675A18E132C35D10ABDCF4C30573000BC01E1BB04B666BBD2A97EA04D9027452B08A6FD7E838895921DF7DE5D5DDC4DDA0414DD4876FE19F6A3215ED23B56C01BB13A54AA7420043B9003138F827CB2BA25CC4AFCCD3ACD4FBDB745D9F0387828EC650858B62F0D27CCB7D81235D4DC695D36998E900B012D57A881487C131136D68BFF576632F41CB5CC85CFEABDDFEB41AC2FB5A0EBCCAE902C5E6329FAFCD33DE37BB575775EB05BF0A571DE5DDE5D5CC834E5DE5F3F3A54A5CEB6E6438ED81D5D7EFBA01F4096F966260961992023B79853949954D12AFA61C75039CEF5F585EA1303125F0B536B17CCE61348F9FF2C1F82B97DA0D8507483E8526CDB7F99EF602BB55E2E27FE20CA52C4F32C392259D52D04A5F1277343EBD828582F93D655094C822868555EA19DBBD71B90C71A95DE5D5DDC2E5FC14D90F7CA2DAA81E6982308D0CEBF8CC6689809B8AEA50D84E087382B9193E67E69685ADA6D2EB08F6918F79BA7C4205A930CA25B084822FB8CED1EE468D17CC35BB98AFBF5065A46A03DBC8374C36535E8BB42B1970178C066B9C66AA7B9CED108CFF18ACAD03EC3861A581F3127EA136F00765924806DCAB4E34A23BE";

        registerXml = readAssetText("RegisterCSP.xml");

        // find file name/dsd
        String cspMgrChildren[] = XmlUtils.getElementChildren(new XmlDocument(
                registerXml), "CspMgr");
        // The DSD path is the DsdFile attribute of the first child of CspMgr in the registration
        // XML, and DataWedge.dsd is copied to exactly that path.
        String dsdFilePath = XmlUtils.getAttributeValue(new XmlDocument(
                cspMgrChildren[0]), "DsdFile");

        copyAssetToFile("DataWedge.dsd",
                dsdFilePath);

        if (StartDataWedgeCSPService.debugEnabled)
        {
            Log.d(StartDataWedgeCSPService.SAMPLE_TAG, "onCreate = "
                    + registerXml);
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Each start command binds again; START_NOT_STICKY keeps the system from restarting the
     * service on its own after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (StartDataWedgeCSPService.debugEnabled)
        {
            Log.d(StartDataWedgeCSPService.SAMPLE_TAG,
                    "onStartCommand: flags=" + flags + " startId=" + startId
                            + " intent=" + intent);
        }
        // bind the Mx framework service; registration is sent once connected
        bindFrameworkService();

        return Service.START_NOT_STICKY;
    }
}
