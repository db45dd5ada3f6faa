package com.ws.wbem.client.adapter.wsman;

import com.ws.wbem.client.adapter.common.HTTPServer;
import com.ws.wbem.client.adapter.common.TLSInfo;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.wbem.listener.IndicationListener;
import javax.wbem.listener.WBEMListener;

/**
 * Each addListener call starts its own embedded HTTP server. Listeners are tracked by the port
 * actually bound, not the port requested.
 */
public class WSManagementListener implements WBEMListener
{
    /**
     * This inner class is non-static and reads the outer mProperties when it starts. Properties
     * set after a listener starts do not affect that listener.
     */
    class Listener 
    {
        //
		// The port in use by this listener
		//
		private int mPort;

		//
		// The HTTPServer object (embedded web server)
		//
		private HTTPServer mEndPoint;

		//
		// The protocol implemented by this listener
		//
		private String mProtocol;

		//
		// IndicationListener - the listener on which indications are sent
		//
		private final IndicationListener mIndicationListener;

		/**
		 * Constructs our Listener object.  We just set up the IndicationListener
		 * and then call start() to actually start the listener.
		 * 
		 * @param	clientListener - the IndicationListener object passed by the client
		 * @param	port - the port on which to listen for export of an indication
		 * @param	protocol - the protocol to implement
		 * 
		 * @exception	Exception if a socket or any other error occurs
		 */
		public Listener(IndicationListener clientListener, int port, String protocol) throws Exception
		{
			// The protocol is kept only for "http" or "https", in any case. Any other value leaves
			// it null.
			if (protocol != null && (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) {
				mProtocol = protocol;
			}

			// This must be assigned before start(), which hands it to the request handler.
			mIndicationListener = clientListener;
			
			//
			// Start the listener
			//
			start(port);
		}

		int getPort()
		{
			return mPort;
		}

		public String getProtocol()
		{
			return mProtocol;
		}
		
		private synchronized void start(int port) throws Exception
		{
			try 
			{
                // These settings are read once, each time a server starts.
                String truststore = mProperties.getProperty
                ("javax.wbem.listener.trustStore", null);
                String keystore = mProperties.getProperty("javax.wbem.listener.keyStore", null);
                String keystorePassword = mProperties.getProperty("javax.wbem.listener.keyStorePassword",
                    null);
                String ciphers = mProperties.getProperty("javax.wbem.listener.ciphers", null);
                    
                // The split trims whitespace around commas, so "A, B ,C" gives ["A","B","C"].
                String[] cipherList = ciphers != null ? ciphers.split("\\s*,\\s*") : null;
                    
                TLSInfo tlsInfo = new TLSInfo (null != truststore, keystore, keystorePassword, truststore, cipherList);
                
                //
                // Create the HTTPServer
                //
                mEndPoint = new HTTPServer(tlsInfo);
    
                // A single handler registered at "/" receives every request to this server.
                mEndPoint.setURLHandler("/", 
                    new WSManagementListenerHandler(mIndicationListener), null);
                mEndPoint.start(null, port);
    
                //
                // Get the port again as it may have been a wildcard or no port at all
                //
                mPort = mEndPoint.getPort();
            }
            catch (IOException e) 
            {
                //
                // Blow up on problem
                //
                mEndPoint = null;
                // mEndPoint is cleared on IOException so that a later stop() does nothing. The
                // exception still reaches addListener.
                throw e;
            }
		}

		////////////////////////////////////////////////////////////////////////////////
		// stop
		//
        // Description: stop the HTTP server of this listener
		////////////////////////////////////////////////////////////////////////////////
		void stop()
		{
			// Does nothing when the server never started.
			if (null != mEndPoint) {
				mEndPoint.stop();
			}
		}
    }

    /**
     * The hash of indication listeners.
     */
    private final Hashtable<Integer, Listener> mListenerTable = new Hashtable<Integer, Listener>();

    /**
     * The property container
     */
    private final Properties mProperties = new Properties();

    ////////////////////////////////////////////////////////////////////////////////
    // addListener
    //
    // Description: add an indication listener to this object set
    //
    // Parameters:
    //              pListener - the IndicationListener to add
    //              pPort - port number to listen on
    //              pProtocol - the protocol to implement
    //
    // Return: the int of the port actually assigned...
    //
    // Throws:
    //              IllegalArgumentException for listener verification violation
    ////////////////////////////////////////////////////////////////////////////////
    public int addListener(IndicationListener pListener, int pPort, String pProtocol)
    {
		// Delegates to the four-argument overload with a null local address.
		return addListener(pListener, pPort, pProtocol, null);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // addListener
    //
    // Description: add an indication listener to this object set
    //
    // Parameters:
    //              pListener - the IndicationListener to add
    //              pPort - port number to listen on
    //              pProtocol - the protocol to implement
    //              localAddr - the local address (not used)
    //
    // Return: the int of the port actually assigned...
    //
    // Throws:
    //              IllegalArgumentException for listener verification violation
    ////////////////////////////////////////////////////////////////////////////////
    public int addListener(IndicationListener pListener, int pPort, String pProtocol, String localAddr)
    {
        try {
            
			// Constructing the listener starts its server, so a failure throws before the table is
			// touched.
			Listener listener = new Listener(pListener, pPort, pProtocol);

            //
            // Now, create and add the listener. If an error occurs, throw a
            // IllegalArgumentException with the error message in it.
            //
            mListenerTable.put(listener.getPort (), listener);

            // The returned port may differ from pPort. A listener whose bound port is already in
            // the table replaces that entry.
            return listener.getPort();
        }
        catch (Exception e) {
            // Every failure, including socket errors, becomes an IllegalArgumentException carrying
            // only the original message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // getProperty
    //
    // Description: get the value of the property with the passed name
    //
    // Parameters:
    //              name - the name of the property
    //
    // Return: the String value of the property or null if no property with the passed
    //         name exists....
    //
    // Throws: Nothing
    ////////////////////////////////////////////////////////////////////////////////
    public String getProperty(String name)
    {
        // Returns only values given to setProperty, or null when the name was never set.
        return mProperties.getProperty(name);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // removeListener
    //
    // Description: stop the listener on the given port
    //
    // Parameters:
    //              pPort - the port number of the listener
    //
    // Return: Nothing
    //
    // Throws: Nothing
    ////////////////////////////////////////////////////////////////////////////////
    public void removeListener(int pPort)
    {
        //
        // Get the indication listener associated with this port and stop it
        //
        Listener listener = mListenerTable.remove(pPort);
        // An unknown port, or one already removed, is ignored.
        if (listener != null) {
            listener.stop();
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // setProperty
    //
    // Description: set a property in the Properties class for the listener
    //
    // Parameters:
    //              name - the property name
    //              value - the property value
    //
    // Return: Nothing
    //
    // Throws: Nothing
    ////////////////////////////////////////////////////////////////////////////////
    public void setProperty(String name, String value)
    {
        // Properties is a Hashtable, so a null name or value throws NullPointerException. A new
        // value applies only to listeners started afterwards.
        mProperties.put(name, value);
    }
}
