/*
 * Stand-in for the JSR-48 API class javax.cim.CIMDateTimeInterval, written from its callers in
 * this library: only the members that the WS-Management adapter uses.
 */
package javax.cim;

/**
 * A length of time, "ddddddddhhmmss.mmmmmm:000".
 */
public class CIMDateTimeInterval extends CIMDateTime
{
	public CIMDateTimeInterval(String dateTimeString)
	{
		super(dateTimeString, "dddddddddddddd.dddddd:000");
	}
}
