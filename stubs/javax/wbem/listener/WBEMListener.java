/*
 * Stand-in for the JSR-48 API interface javax.wbem.listener.WBEMListener, written from its
 * implementation in this library.
 */
package javax.wbem.listener;

/**
 * Listens for indications on ports of this machine and hands them to IndicationListeners.
 */
public interface WBEMListener
{
	int addListener(IndicationListener listener, int port, String protocol);

	int addListener(IndicationListener listener, int port, String protocol, String localAddr);

	String getProperty(String name);

	void removeListener(int port);

	void setProperty(String name, String value);
}
