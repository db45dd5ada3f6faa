/*
 * Stand-in for the JSR-48 API class javax.cim.CIMDataType, written from its callers in this
 * library: only the members that the WS-Management adapter uses.
 */
package javax.cim;

/**
 * The type of a CIM value: an element type code, whether it is an array, and for references the
 * referenced class.
 */
public class CIMDataType
{
	public static final int STRING = 1;
	public static final int DATETIME = 2;
	public static final int REFERENCE = 3;
	public static final int OBJECT = 4;

	public static final CIMDataType STRING_T = new CIMDataType(STRING, false, null);
	public static final CIMDataType STRING_ARRAY_T = new CIMDataType(STRING, true, null);
	public static final CIMDataType DATETIME_T = new CIMDataType(DATETIME, false, null);
	public static final CIMDataType DATETIME_ARRAY_T = new CIMDataType(DATETIME, true, null);
	public static final CIMDataType OBJECT_T = new CIMDataType(OBJECT, false, null);
	public static final CIMDataType OBJECT_ARRAY_T = new CIMDataType(OBJECT, true, null);

	private final int mType;
	private final boolean mArray;
	private final String mRefClassName;

	private CIMDataType(int type, boolean array, String refClassName)
	{
		mType = type;
		mArray = array;
		mRefClassName = refClassName;
	}

	/** A reference to the named class. */
	public CIMDataType(String refClassName)
	{
		this(REFERENCE, false, refClassName);
	}

	/** An array of references to the named class, of the given size. */
	public CIMDataType(String refClassName, int size)
	{
		// The size argument is ignored here. The JSR-48 class keeps the size and returns it from
		// getSize.
		this(REFERENCE, true, refClassName);
	}

	/** The element type code, for arrays too. */
	public int getType()
	{
		return mType;
	}

	public boolean isArray()
	{
		return mArray;
	}

	/** The referenced class, or null when this is not a reference type. */
	public String getRefClassName()
	{
		return mRefClassName;
	}
}
