/*
 * Stand-in for the Mx framework's service. On a device the framework is another program; this
 * plain Service lets the CSP's code run on this machine. Its binder keeps each request it is sent
 * and answers with the request itself.
 */
package com.zalvidor.emdk.mxframework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MxFrameworkService extends Service
{
    public final List<String> requests = new ArrayList<String>();

    private final IMxFramework.Stub binder = new IMxFramework.Stub()
    {
        @Override
        public String processXML(String xml)
        {
            return processXmlRequest(xml, null);
        }

        @Override
        public String processXmlRequest(String xml, Map output)
        {
            requests.add(xml);
            return xml;
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
}
