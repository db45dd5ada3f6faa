/*
 * Stand-in for the JSR-48 API class javax.cim.CIMInstance, written from its callers in this
 * library: only the members that the WS-Management adapter uses.
 */
package javax.cim;

/**
 * A CIM instance: its path and its properties. Either may be null.
 */
public class CIMInstance
{
	private final CIMObjectPath mPath;
	private final CIMProperty<?>[] mProperties;

	public CIMInstance(CIMObjectPath path, CIMProperty<?>[] properties)
	{
		mPath = path;
		mProperties = properties != null ? properties : new CIMProperty<?>[0];
	}

	public CIMObjectPath getObjectPath()
	{
		return mPath;
	}

	/** The class name from the path, null when there is no path. */
	public String getClassName()
	{
		return mPath != null ? mPath.getObjectName() : null;
	}

	public CIMProperty<?>[] getProperties()
	{
		return mProperties;
	}

	/** The property with this name, ignoring case, or null. */
	public CIMProperty<?> getProperty(String name)
	{
		for (CIMProperty<?> property : mProperties)
		{
			if (property != null && property.getName() != null && property.getName().equalsIgnoreCase(name))
			{
				return property;
			}
		}
		return null;
	}

	/** The value of the property with this name, or null. */
	public Object getPropertyValue(String name)
	{
		CIMProperty<?> property = getProperty(name);
		return property != null ? property.getValue() : null;
	}
}
