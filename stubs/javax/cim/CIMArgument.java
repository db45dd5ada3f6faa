/*
 * Stand-in for the JSR-48 API class javax.cim.CIMArgument, written from its callers in this
 * library: only the members that the WS-Management adapter uses.
 */
package javax.cim;

/**
 * A named, typed method argument.
 */
public class CIMArgument<E> extends CIMValuedElement<E>
{
	public CIMArgument(String name, CIMDataType type, E value)
	{
		super(name, type, value);
	}
}
