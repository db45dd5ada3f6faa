/*
 * Stand-in for the JSR-48 API class javax.cim.CIMValuedElement, the base of CIMProperty and
 * CIMArgument in this library's stand-ins.
 */
package javax.cim;

/**
 * A named, typed value.
 */
public abstract class CIMValuedElement<E>
{
	private final String mName;
	private final CIMDataType mType;
	private final E mValue;

	protected CIMValuedElement(String name, CIMDataType type, E value)
	{
		mName = name;
		mType = type;
		mValue = value;
	}

	public String getName()
	{
		return mName;
	}

	public CIMDataType getDataType()
	{
		return mType;
	}

	public E getValue()
	{
		return mValue;
	}
}
