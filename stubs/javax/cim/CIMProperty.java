/*
 * Stand-in for the JSR-48 API class javax.cim.CIMProperty, written from its callers in this
 * library: only the members that the WS-Management adapter uses.
 */
package javax.cim;

/**
 * A named, typed property value, which may be a key.
 */
public class CIMProperty<E> extends CIMValuedElement<E>
{
	private final boolean mKey;

	public CIMProperty(String name, CIMDataType type, E value)
	{
		this(name, type, value, false);
	}

	public CIMProperty(String name, CIMDataType type, E value, boolean key)
	{
		super(name, type, value);
		mKey = key;
	}

	public boolean isKey()
	{
		return mKey;
	}
}
