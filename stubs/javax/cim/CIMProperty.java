/*
 * Stand-in for the JSR-48 API class javax.cim.CIMProperty, written from its callers in this
 * library: only the members that the WS-Management adapter uses.
 */
package javax.cim;

/**
 * A named, typed property value. Nothing in this library reads the key flag, so it is not kept.
 */
public class CIMProperty<E> extends CIMValuedElement<E>
{
	public CIMProperty(String name, CIMDataType type, E value)
	{
		super(name, type, value);
	}

	public CIMProperty(String name, CIMDataType type, E value, boolean key)
	{
		// The key flag is dropped here, unlike the JSR-48 class, which keeps it and reports it
		// through isKey.
		super(name, type, value);
	}
}
