/*
 * Stand-in for the JSR-48 API class javax.cim.CIMDateTime, written from its callers in this
 * library: only the members that the WS-Management adapter uses.
 */
package javax.cim;

/**
 * A CIM datetime held in its 25-character CIM string form.
 */
public abstract class CIMDateTime
{
	private final String mDateTimeString;

	/**
	 * Checks the value against the layout, where 'd' stands for a digit or '*' and any other
	 * character must appear as it is.
	 */
	protected CIMDateTime(String dateTimeString, String layout)
	{
		if (dateTimeString == null || dateTimeString.length() != layout.length())
		{
			throw new IllegalArgumentException("Invalid CIM datetime: " + dateTimeString);
		}
		for (int i = 0; i < layout.length(); i++)
		{
			char c = dateTimeString.charAt(i);
			char l = layout.charAt(i);
			boolean ok = l == 'd' ? (Character.isDigit(c) || c == '*') : (l == 's' ? (c == '+' || c == '-') : c == l);
			if (!ok)
			{
				throw new IllegalArgumentException("Invalid CIM datetime: " + dateTimeString);
			}
		}
		mDateTimeString = dateTimeString;
	}

	public String getDateTimeString()
	{
		return mDateTimeString;
	}
}
