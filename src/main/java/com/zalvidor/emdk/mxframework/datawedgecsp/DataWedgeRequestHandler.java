/*
 * Binder endpoint that the service hands out from onBind and that answers XML requests for it.
 * processXmlRequest parses the request, refuses callers other than the framework package, and
 * refuses DataWedge versions above 4.2. Otherwise it passes the text to processXML, which returns
 * the reply built by MxDataWedgeCSPService.queryDataWedge, and the reply is then stamped with
 * version 4.2.
 */
package com.zalvidor.emdk.mxframework.datawedgecsp;

import android.util.Log;

import com.zalvidor.emdk.mxframework.IMxFramework;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlUtils;

import java.util.Map;

class DataWedgeRequestHandler extends IMxFramework.Stub
{

    final MxDataWedgeCSPService service;

    DataWedgeRequestHandler(MxDataWedgeCSPService service)
    {
        this.service = service;
    }

    @Override
    public String processXML(String strRequest)
    {
        if (StartDataWedgeCSPService.debugEnabled)
        {
            Log.i(StartDataWedgeCSPService.SAMPLE_TAG,
                    "processXML: received Mx framework request: sRequest="
                            + strRequest);
        }
        return service.queryDataWedge(strRequest);
    }

    /**
     * The output map is only logged and never filled. The caller check comes first, so an
     * unauthorized caller is refused before its version is looked at. isCallerFramework reads the
     * uid of the binder caller, so the check only means something while this incoming call is
     * being handled.
     */
    @Override
    public String processXmlRequest(String strRequest, Map output)
    {
        XmlDocument xmlDocument;
        String strResponse;

        if (StartDataWedgeCSPService.debugEnabled)
        {
            Log.d(StartDataWedgeCSPService.SAMPLE_TAG,
                    "processXmlRequest: " + output);
        }

        xmlDocument = new XmlDocument(strRequest);
        // Check if it comes from authorized caller

        // query the DataWedge profile is only allowed from MX package
        if (service.isCallerFramework() == false)
        {
            strResponse = XmlUtils.describeElement(xmlDocument,
                    "DataWedge", "Caller is Unauthorized").toString();
        }
        // Check whethere the DSD version is matched or not

        else if (service.isVersionSupported(xmlDocument) == false)
        {
            strResponse = XmlUtils
                    .describeElement(xmlDocument, "DataWedge",
                            "The DSD version is higher than current supported DSD "
                                    + "4.2"

                    ).toString();
        }
        else
        {
            // then responds to framework service
            String result = processXML(strRequest);

            if (StartDataWedgeCSPService.debugEnabled)
            {


                Log.i(StartDataWedgeCSPService.SAMPLE_TAG,
                        "result from process xml ::" + result);
            }
            // Sets the text of the reply's DataWedge element to 4.2, the same ceiling that
            // isVersionSupported enforces.
            strResponse = XmlUtils.setElementText(new XmlDocument(result),
                    "DataWedge", "4.2").toString();
        }
        return strResponse;

    }

}
