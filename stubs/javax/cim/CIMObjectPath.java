/*
 * Stand-in for the JSR-48 API class javax.cim.CIMObjectPath, written from its callers in this
 * library: only the members that the WS-Management adapter uses.
 */
package javax.cim;

/**
 * The path of a CIM object: where it lives, its class and its keys.
 */
public class CIMObjectPath
{
	private final String mScheme;
	private final String mHost;
	private final String mPort;
	private final String mNamespace;
	private final String mObjectName;
	private final CIMProperty<?>[] mKeys;
	private final String mXmlSchemaName;

	public CIMObjectPath(String objectName)
	{
		this(null, null, null, null, objectName, null, null);
	}

	public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
		CIMProperty<?>[] keys)
	{
		this(scheme, host, port, namespace, objectName, keys, null);
	}

	public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
		CIMProperty<?>[] keys, String xmlSchemaName)
	{
		mScheme = scheme;
		mHost = host;
		mPort = port;
		mNamespace = namespace;
		mObjectName = objectName;
		mKeys = keys != null ? keys : new CIMProperty<?>[0];
		mXmlSchemaName = xmlSchemaName;
	}

	public String getScheme()
	{
		return mScheme;
	}

	public String getHost()
	{
		return mHost;
	}

	public String getPort()
	{
		return mPort;
	}

	public String getNamespace()
	{
		return mNamespace;
	}

	public String getObjectName()
	{
		return mObjectName;
	}

	/** The keys, an empty array when there are none. */
	public CIMProperty<?>[] getKeys()
	{
		return mKeys;
	}

	public String getXmlSchemaName()
	{
		return mXmlSchemaName;
	}

	/**
	 * The path as an untyped WBEM URI, //host:port/namespace:class.key="value",..., leaving out
	 * each part that is not set. Strings, datetimes and paths among the keys are quoted.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		if (mHost != null)
		{
			buf.append("//").append(mHost).append(mPort != null ? ":" + mPort : "").append('/');
		}
		if (mNamespace != null)
		{
			buf.append(mNamespace).append(':');
		}
		buf.append(mObjectName != null ? mObjectName : "");
		for (int i = 0; i < mKeys.length; i++)
		{
			Object value = mKeys[i].getValue();
			String text = value instanceof CIMDateTime ? ((CIMDateTime) value).getDateTimeString() : String.valueOf(value);
			if (value instanceof String || value instanceof CIMDateTime || value instanceof CIMObjectPath)
			{
				text = '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
			}
			buf.append(i == 0 ? '.' : ',').append(mKeys[i].getName()).append('=').append(text);
		}
		return buf.toString();
	}
}
