/*
 * Parses each request body as namespace-aware XML, converts its document element to a CIMInstance
 * with WSCIMGetCIM, and calls the listener with the URL the request was addressed to. The response
 * carries only a status and never a body.
 */
package com.ws.wbem.client.adapter.wsman;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.InputStream;

import javax.cim.CIMInstance;
import javax.wbem.listener.IndicationListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives WS-Management event deliveries and hands the indication of each to an
 * IndicationListener. A body that is not XML, holds no instance, or is a fault gets status 400 and
 * is not handed on.
 */
public class WSManagementListenerHandler implements HttpHandler
{
    private final IndicationListener mIndicationListener;

    public WSManagementListenerHandler(IndicationListener indicationListener)
    {
        mIndicationListener = indicationListener;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        // The body stream is closed before the status is sent.
        try (InputStream body = exchange.getRequestBody())
        {
            CIMInstance indication;
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Without namespace awareness the DOM nodes would carry no namespace URIs to
                // convert from.
                factory.setNamespaceAware(true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // Parse errors reach the catch below instead of being printed.
                builder.setErrorHandler(new DefaultHandler());
                Document document = builder.parse(body);
                indication = WSCIMGetCIM.getCIMInstance(document.getDocumentElement(), null);
            }
            catch (Exception e)
            {
                // Any exception, parse error or conversion failure alike, yields 400 and skips the
                // listener.
                indication = null;
                status = 400;
            }
            if (indication != null)
            {
                // The listener runs on the request thread before the reply, so the sender waits
                // for it to return; an exception it throws skips sendResponseHeaders.
                mIndicationListener.indicationOccured(getURL(exchange), indication);
            }
        }
        // Length -1 means no response body.
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /**
     * The URL the event was sent to, from the request's scheme, Host header and path.
     */
    private static String getURL(HttpExchange exchange)
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null)
        {
            host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
        }
        return (exchange instanceof HttpsExchange ? "https" : "http") + "://" + host + exchange.getRequestURI();
    }
}
