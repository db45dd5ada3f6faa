/*
 * Stand-in for the JSR-48 API interface javax.wbem.listener.IndicationListener, written from its
 * callers in this library.
 */
package javax.wbem.listener;

import javax.cim.CIMInstance;

/**
 * Receives the indications that a WBEMListener gets.
 */
public interface IndicationListener
{
	/**
	 * @param id - the URL that the indication was sent to
	 * @param indication - the indication instance
	 */
	void indicationOccured(String id, CIMInstance indication);
}
