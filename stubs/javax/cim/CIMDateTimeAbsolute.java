/*
 * Stand-in for the JSR-48 API class javax.cim.CIMDateTimeAbsolute, written from its callers in
 * this library: only the members that the WS-Management adapter uses.
 */
package javax.cim;

/**
 * A point in time, "yyyymmddhhmmss.mmmmmm" then a sign and the offset in minutes.
 */
public class CIMDateTimeAbsolute extends CIMDateTime
{
	public CIMDateTimeAbsolute(String dateTimeString)
	{
		super(dateTimeString, "dddddddddddddd.ddddddsddd");
	}
}
