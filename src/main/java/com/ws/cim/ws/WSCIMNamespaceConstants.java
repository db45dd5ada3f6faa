/*
 * Maps the prefixes wsa, wsman and xsi to their namespace URIs by plain string comparison.
 */
package com.ws.cim.ws;

/**
 * The namespace URIs of the prefixes that the WS-Management XML of this library uses.
 */
public class WSCIMNamespaceConstants
{
    /**
     * Returns the namespace URI bound to a prefix: "wsa" (WS-Addressing 2004/08), "wsman" (the
     * DMTF WS-Management schema) or "xsi" (XML Schema instance); null for any other prefix.
     */
    public static String getNamespace(String prefix)
    {
        // Comparing from the literal side lets a null prefix fall through every test to the final
        // null.
        if ("wsa".equals(prefix))
        {
            return "http://schemas.xmlsoap.org/ws/2004/08/addressing";
        }
        if ("wsman".equals(prefix))
        {
            return "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";
        }
        if ("xsi".equals(prefix))
        {
            return "http://www.w3.org/2001/XMLSchema-instance";
        }
        return null;
    }
}
