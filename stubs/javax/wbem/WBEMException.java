/*
 * Stand-in for the JSR-48 API class javax.wbem.WBEMException, written from its callers in this
 * library: only the members that the WS-Management adapter uses.
 */
package javax.wbem;

import javax.cim.CIMInstance;

/**
 * A WBEM failure: a CIM status code, a message and any CIM_Error instances.
 */
public class WBEMException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int mID;
	private final CIMInstance[] mCIMErrors;

	public WBEMException(int id, String message)
	{
		this(id, message, null);
	}

	public WBEMException(int id, String message, CIMInstance[] cimErrors)
	{
		super(message);
		mID = id;
		mCIMErrors = cimErrors;
	}

	/** The CIM status code. */
	public int getID()
	{
		return mID;
	}

	/** The CIM_Error instances, or null when there are none. */
	public CIMInstance[] getCIMErrors()
	{
		return mCIMErrors;
	}
}
