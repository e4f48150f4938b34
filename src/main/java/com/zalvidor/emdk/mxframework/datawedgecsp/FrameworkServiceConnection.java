/*
 * Handles the one-shot registration with the framework service after
 * MxDataWedgeCSPService.bindFrameworkService has bound to it. On connect it stores the proxy in
 * the service, signs the current time with MxDataWedgeCSPService.encryptedKey, and writes that
 * value into the ETV child of CspMgr in the registration XML read during onCreate. It then sends
 * the result. Whatever the outcome, it unbinds and stops the service, so each start command leads
 * to one registration attempt.
 */
package com.zalvidor.emdk.mxframework.datawedgecsp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.mxframework.IMxFramework;
import com.zalvidor.emdk.mxframework.security.TimestampSigner;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlUtils;

// connect to Mx Framework Service
class FrameworkServiceConnection implements ServiceConnection
{

    final MxDataWedgeCSPService service;

    FrameworkServiceConnection(MxDataWedgeCSPService service)
    {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        String returnValueFromFramework = null;

        // asInterface wraps the binder in a proxy, or returns the local object when the framework
        // runs in this process.
        service.frameworkService = IMxFramework.Stub.asInterface(binder);

        if (service.frameworkService != null)
        {
            if (StartDataWedgeCSPService.debugEnabled)
            {
                Log.d(StartDataWedgeCSPService.SAMPLE_TAG,
                        "onServiceConnected: Mx framework service is connected");
            }
        }

        // send the registration request to Mx framework
        try
        {

            // add signature to the timestamp

            TimestampSigner signer = new TimestampSigner();
            // signTimestamp yields an empty string if any step of signing fails, and that value is
            // still sent.
            String signedTs = signer.signTimestamp(MxDataWedgeCSPService.encryptedKey);

            // add the value to the xml for ETV
            XmlDocument registerXmlDoc;
            registerXmlDoc = new XmlDocument(service.registerXml);
            registerXmlDoc = XmlUtils.replaceChildElement(registerXmlDoc,
                    "CspMgr", "ETV", signedTs);
            String registerXmlString = registerXmlDoc.toString();

            // No output map is passed. A RemoteException below leaves the response null, and the
            // code falls through to the same unbind and stop.
            returnValueFromFramework = service.frameworkService.processXmlRequest(
                    registerXmlString, null);

        }
        catch (RemoteException e)
        {
            // Remote exception happen
        }

        if (StartDataWedgeCSPService.debugEnabled)
        {
            Log.d(StartDataWedgeCSPService.SAMPLE_TAG,
                    "onServiceConnected: received Mx framework response: returnValueFromFramework="
                            + returnValueFromFramework);
        }
        // unbind service
        service.unbindService(service.frameworkConnection);

        if (StartDataWedgeCSPService.debugEnabled)
        {
            Log.d(StartDataWedgeCSPService.SAMPLE_TAG,
                    "onServiceConnected: unbindService");
        }

        // Unbinding uses the same connection object that was bound. Stopping afterwards ends the
        // service, which was started not sticky, until the next start intent arrives.
        service.stopSelf();

        if (StartDataWedgeCSPService.debugEnabled)
        {
            Log.d(StartDataWedgeCSPService.SAMPLE_TAG,
                    "onServiceConnected: stopSelf");
        }
    }

    /**
     * Clears the proxy when the framework process goes away while still bound; after the unbind
     * above, this callback is not delivered.
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        service.frameworkService = null;

        if (StartDataWedgeCSPService.debugEnabled)
        {
            Log.d(StartDataWedgeCSPService.SAMPLE_TAG,
                    "onServiceDisconnected");
        }
    }
}
