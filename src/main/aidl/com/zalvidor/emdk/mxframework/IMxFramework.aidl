package com.zalvidor.emdk.mxframework;

// Binder interface between the Mx framework and a CSP.
interface IMxFramework
{
    String processXML(String xml);

    String processXmlRequest(String xml, in Map output);
}
