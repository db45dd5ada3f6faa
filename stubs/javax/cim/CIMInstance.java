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

	/**
	 * The instance as MOF text: "instance of" the class, then one "Name = value;" line per
	 * property, with strings, datetimes and paths quoted, arrays as {a, b} and null as NULL.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder("instance of " + getClassName() + " {\n");
		for (CIMProperty<?> property : mProperties)
		{
			Object value = property.getValue();
			Object[] items = value instanceof Object[] ? (Object[]) value : new Object[] { value };
			StringBuilder text = new StringBuilder(value instanceof Object[] ? "{" : "");
			for (int i = 0; i < items.length; i++)
			{
				Object item = items[i];
				String itemText = item instanceof CIMDateTime ? ((CIMDateTime) item).getDateTimeString() : String.valueOf(item);
				if (item instanceof String || item instanceof CIMDateTime || item instanceof CIMObjectPath)
				{
					itemText = '"' + itemText.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
				}
				text.append(i > 0 ? ", " : "").append(item == null ? "NULL" : itemText);
			}
			text.append(value instanceof Object[] ? "}" : "");
			buf.append(property.getName()).append(" = ").append(text).append(";\n");
		}
		return buf.append("};").toString();
	}
}
