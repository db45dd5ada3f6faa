/*
 * Builds WS-Management and WS-CIM XML elements on a caller's DOM Document from CIM client objects:
 * instances, single named values, method arguments, object paths and datetimes. getCIMInstance
 * either returns a wsman:XmlFragment of chosen properties or a class element with one child per
 * property, while getValuedElement and setCIMArgument append the children for one named value to a
 * root the caller passes. Reference values become an address plus ReferenceParameters;
 * getReferenceParametersFromObjectPath adds the ResourceURI and hands off to
 * getSelectorFromObjectPath, which calls back into getEPRFromObjectPath for keys that are object
 * paths. Datetime values go through addDateTimeElement, which adds a typed child element instead
 * of text. All methods are static and share no state.
 */
package com.ws.wbem.client.adapter.wsman;

import com.ws.cim.ws.WSCIMNamespaceConstants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stateless helper; every element is created on the Document passed in, so results can only be
 * attached to nodes of that same document.
 */
public class WSCIMGetXML
{
   //
   // Well-known tags
   //
   private static final String ENDPOINT_REFERENCE   = "EndpointReference";
   private static final String RESOURCE_URI         = "ResourceURI";
   /**
    * Name attribute value for the selector carrying the object path's CIM namespace, written only
    * when that namespace is non-empty.
    */
   private static final String __CIMNAMESPACE       = "__cimnamespace";
   /**
    * Attribute on each wsman:Selector holding the key or namespace name.
    */
   private static final String NAME                 = "Name";
   private static final String ADDRESS              = "Address";
   
   private static final String REFERENCE_PARAMETERS = "ReferenceParameters";
   private static final String COLON                = ":";
   
   /**
    * Prefix of the namespace declaration attribute written on the instance root in the "i" mode,
    * giving "xmlns:i".
    */
   private static final String XMLNS = "xmlns";
   /**
    * The WS-Addressing anonymous role URI, passed by getReferenceParametersFromObjectPath as the
    * address for EPRs nested inside selectors.
    */
   private static final String ANON = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";
   
	/**
	 * Return an XML representation of the CIMInstance with all properties and references
	 * 
	 * @param	document -- the XML document to create the instance on
	 * @param	instance -- the CIMInstance object
	 * @param	pToString -- the URI of the WSMAN server
	 * @param pResourceString -- the WSMAN ResourceURI value
	 *
	 * @return	Element object: the XML for the instance
	 */
   public static Element getCIMInstance (
      Document document,
      final CIMInstance instance,
      String pToString,
      String pResourceString)
   {
	   // Null propNames selects the full-instance path, and the "i" prefix makes that path build a
	   // new namespaced root, so the null pPropElem is never read.
	   return getCIMInstance (document,	instance, null, pToString, pResourceString, "i", null);
   }

	/**
	 * Builds one unprefixed child per requested name that the instance has, in propNames order; a
	 * null value yields an empty element and an array yields one element per item, so an empty
	 * array adds nothing for that name.
	 */
	private static Element getCIMInstanceFragment (Document document, CIMInstance instance, String[] propNames, String pToString, String pResourceString, String pAbbr)
	{
		Element root = null;
	
		//
		// Get an WSMAN:XmlFragment
		//
		root = document.createElement ("wsman:XmlFragment");
    
    	///////////////////////////////////////////////////////////////////////////////
    	// Iterate over the "propNames" in the propSet for this CIMInstance and add
    	// an element for each property found.
    	///////////////////////////////////////////////////////////////////////////////
	
    	for (String propName : propNames) 
    		{
				// getProperty gives null for a name the instance lacks, and such names add no
				// element at all.
				CIMProperty<?> prop = instance.getProperty (propName);

				if (prop != null) 
				{
					String propValue = "null";
	
					if (prop.getValue() != null) {
						CIMDataType type = prop.getDataType ();
            
            //
            // Special logic for array valued properties
            //
            if (type.isArray()) 
               {
                  // Array values are read as an Object array; each item, including a null one,
                  // becomes its own element with the property name.
                  final Object[] array = (Object[]) prop.getValue ();

                  for (Object obj : array) 
                     {
                        Element frag = document.createElement(propName);

                        // A datetime item is written as a typed child element, not as text.
                        // propValue is set to null so that setTextContent, which replaces all
                        // children, does not wipe that element out. A null item leaves the
                        // element empty.
                        if (obj == null) {
                           propValue = null;
                           }
                        else if (type == CIMDataType.DATETIME_ARRAY_T) 
                           {
                              CIMDateTime dt = (CIMDateTime) obj;
                              
                              // The datetime child carries the abbr prefix, e.g. i:Datetime inside
                              // the property element.
                              addDateTimeElement (document, frag, dt.getDateTimeString (), pAbbr);                        
                              
                              propValue = null;
                           }
                        else {
                           propValue = obj.toString ();
                           }
                              
                        if (propValue != null) {
                           frag.setTextContent (propValue);
                           }
                              
                        root.appendChild(frag);
                     }
               }
              
            else {
               // Scalar values, references included, are written with toString here; only
               // datetimes get a typed child.
               Element frag = document.createElement(propName);
                    
               if (type.getType () == CIMDataType.DATETIME)
                  {
                     addDateTimeElement (document, frag, ((CIMDateTime) prop.getValue ()).getDateTimeString (), pAbbr);

                     propValue = null;
                  }
               else {
                  // For a value such as the integer 42 the element text is "42".
                  propValue = prop.getValue ().toString();
                  } 
                         
               if (propValue != null) {
                  frag.setTextContent(propValue);
                  }
                  
               root.appendChild(frag);
               }
					}
					else {
						// A property that exists but has a null value still appears, as an empty
						// element.
						Element frag = document.createElement(propName);
						root.appendChild(frag);
					}
				}
			}
		return root;
	}
          
    /**
     * Return an XML representation of the CIMInstance
     * 
     * @param	document -- the XML document node to create the instance on
     * @param	instance -- the CIMInstance object
     * @param	propNames -- the array of property names
     * @param	pToString -- the URI of the WSMAN server
     * @param pPropElem -- the property element that the instance should be added to
     * 
     * @return	Element object: the XML for the instance
     */
	public static Element getCIMInstance (Document document, CIMInstance instance, String[] propNames,
		String pToString, String pResourceString, String abbr, Element pPropElem)
	{
        //
        // Returned XML element
        //
		Element root = null;

		// Two modes: with propNames the result is a wsman:XmlFragment; without them every property
		// of the instance is written under a class-named or caller-supplied root.
		if (propNames != null) {
			root = getCIMInstanceFragment (document, instance, propNames, pToString, pResourceString, abbr);
		}
		else  {
            //
            // Calculate the namespace for this set of
            // elements and create the root element
			String classURI = null;

			if (instance.getObjectPath() != null) {
				// The object path's XML schema name is preferred; when it is absent the URI is the
				// DMTF WS-CIM schema base followed by the class name.
				classURI = instance.getObjectPath().getXmlSchemaName();
				if (classURI == null) {
					classURI = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/" + instance.getClassName();
				}
			}

			// The comparison ignores case, so "I" also selects the namespaced root that declares
			// its own prefix and xsi.
			if (abbr.compareToIgnoreCase ("i") == 0) 
				{
					root = document.createElementNS (classURI, abbr + ":" + instance.getClassName ());
					root.setAttribute(XMLNS + ":" + abbr, classURI);
					// xsi is declared here because null array items below are marked with xsi:nil.
					root.setAttribute("xmlns:xsi", WSCIMNamespaceConstants.getNamespace
						("xsi"));
				}
			else  if (abbr.compareToIgnoreCase("class") == 0) {
			    // The "class" prefix gives a root with no namespace declaration; the caller must
			    // declare that prefix elsewhere.
			    root = document.createElement (abbr + ":" + instance.getClassName());
			}
			else {
			    // Any other prefix appends the children into pPropElem, which getValuedElement
			    // uses for embedded instances, so pPropElem must be non-null in this mode.
			    root = pPropElem;  //created by another instance
			}

			//
			// Loop through all of the properties of the instance, build a document fragment,
			// then add them all to the root element
			//
			for (CIMProperty<?> property : instance.getProperties ()) 
				{
	                //
	                // Skip null properties.
	                //
					if (null == property || null == property.getDataType ()) {
						// Properties with no data type are skipped, because every branch below
						// depends on the type.
						continue;
					}

					CIMDataType propType = property.getDataType ();

                   //
                   // Handle null values, arrays, references and single values
                   //
	                 if (property.getValue () == null) 
	                 {
	                     // A null scalar or array value gives one empty element, not an xsi:nil
	                     // marker.
	                     Element pElement = document.createElement (abbr + ":" + property.getName ());

	                     root.appendChild (pElement);
	                 }
	                 else if (propType.isArray ()) 
	                 {
	                     // Each array item becomes a sibling element with the same prefixed name,
	                     // in array order.
	                     Object[] objects = (Object[]) property.getValue ();

	                     //
	                     // Create an element with the same name for each array item
	                     //
	                     for (Object o : objects) 
	                     {
	                         Element pElement = document.createElement (abbr + ":" + property.getName ());

	                         if (o != null) 
	                         {	                                
                                if (propType.getType () == CIMDataType.DATETIME) 
                                   {
                                      addDateTimeElement (document, pElement, ((CIMDateTime) o).getDateTimeString (), abbr);
                                   }
                                else {
	                               pElement.setTextContent (o.toString ());
	                               }
	                         }
	                         else {
	                             // A null item inside an array is kept in place as an element
	                             // marked xsi:nil, so item positions stay visible to the reader.
	                             pElement.setAttribute("xsi:nil", "true");
	                         }

	                         root.appendChild(pElement);
	                     }
	                 }
	                 else if (propType.getType () == CIMDataType.REFERENCE)
	                 {
	                     // A reference property holds an address element and ReferenceParameters
	                     // built from the referenced object path, i.e. the body of an endpoint
	                     // reference under the property name.
	                     Element pElement = document.createElement (abbr + ":" + property.getName());

	                     Element wsaAddress = document.createElementNS (WSCIMNamespaceConstants.
	                     getNamespace("wsa"), "wsa" + ":" + ADDRESS);
	                     // The address is the server URI the caller passed, not a value from the
	                     // object path.
	                     wsaAddress.setTextContent (pToString);

	                     pElement.appendChild (wsaAddress);

	                     Element rp = getReferenceParametersFromObjectPath (document, pResourceString, 
	                           (CIMObjectPath) property.getValue ());
	                     pElement.appendChild (rp);
	                     
	                     root.appendChild (pElement);
	                 }
	                 else
	                 {
	                     //
	                     // Not an array or a reference so consider the simpler case of a single
	                     // valued element
	                     //
	                     Element pElement = document.createElement (abbr + ":" + property.getName());

                        if (propType.getType () == CIMDataType.DATETIME) 
                           {
                              addDateTimeElement (document, pElement, ((CIMDateTime) property.getValue ()).getDateTimeString (), abbr);
                           }
                        else {
                           pElement.setTextContent (property.getValue ().toString ());
                           }

	                     root.appendChild (pElement);
	                 }
	             }
         }

        return root;
	}

	/**
	 * This supporting method adds the element(s) for a named value to root
	 */
	public static void getValuedElement (Document document, String name, CIMDataType type,
	    Object value, String abbr, String pToString, String pResourceString, Element root,
	    HashMap<String, String> pAddedNS)
	{
	    // A missing name or type adds nothing to root.
	    if (name == null) 
	    {
	        return;
	    }
	    
	    if (type == null) 
	    {
	        return;
	    }
	    
	    if (value == null) 
	    {
	        // A null value still adds an empty prefixed element so the name is present in the
	        // output.
	        Element pElement = document.createElement (abbr + ":" + name);
	        root.appendChild (pElement);
	        return;
	    }
	    
	    if (type.isArray ()) 
	    {
	        // Unlike getCIMInstance, null array items here give plain empty elements with no
	        // xsi:nil attribute.
	        Object[] objects = (Object[]) value;
	        
	        for (Object o : objects) 
	         {
	            Element pElement = document.createElement (abbr + ":" + name);
	            
	            if (o != null) 
	            {
	                if (type.getType () == CIMDataType.DATETIME) 
	                {
	                  addDateTimeElement (document, pElement, ((CIMDateTime) o).getDateTimeString (), abbr);
	                }
	                else {
	                   pElement.setTextContent (o.toString ());
	                   }
	            }
	            
	            root.appendChild (pElement);
	         }
	    }
	    else if (type.getType () == CIMDataType.REFERENCE)
	    {
	        Element pElement = document.createElement (abbr + ":" + name);
	                     
	        Element wsaAddress = document.createElementNS (WSCIMNamespaceConstants.getNamespace
	                  ("wsa"), "wsa" + ":" + ADDRESS);
	        wsaAddress.setTextContent (pToString);
	                     
	        pElement.appendChild (wsaAddress);
	        
	        CIMObjectPath op = (CIMObjectPath)(value);

	        // The resource URI comes from the referenced path itself, falling back to the DMTF
	        // schema base plus the path's object name, and is passed on as the resource string.
	        String rString = op.getXmlSchemaName ();
	        if (null == rString) {
	            rString = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/" + op.getObjectName();
	        }
	        
	        Element rp = getReferenceParametersFromObjectPath (document, rString, op);
	        pElement.appendChild (rp);
	                     
	        root.appendChild (pElement);
	    }
	    else
	    {
	        Element pElement = document.createElement (abbr + ":" + name);

	        if (value != null) 
	        {
	           if (type.getType () == CIMDataType.DATETIME)
               {
	               addDateTimeElement (document, pElement, ((CIMDateTime) value).getDateTimeString (), abbr);
               }
	           else if (type.getType () == CIMDataType.OBJECT)
	           {
	               //
	               // Create another nested abbreviation
	               //
	               String abbr1 = abbr + "1";
	               
	               CIMInstance instance = (CIMInstance)(value);
	               
	               //
	               // Now get the namespace of the instance
	               //
	               String classURI = "";
	               
                   if (instance.getObjectPath() != null) 
                   {
                       classURI = instance.getObjectPath().getXmlSchemaName();
                       if (classURI == null) {
                           classURI = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/" + instance.getClassName();
                           
                       }
                     }
                   
                   //
                   // Now add the abbr1 with the namespace for later in processing
                   //
                   pAddedNS.put (abbr1, classURI);
                   
                   //
                   // Now add the instance to the pElement
                   //
	               getCIMInstance (document, instance, null, pToString, pResourceString, abbr1, pElement);
	           }
	           else {
	               pElement.setTextContent (value.toString ());
	           }
	        }

	        root.appendChild (pElement);
	    }
	}
    
    //
    // Return an EPR from a given CIMObjectpath
    //
    public static Element getEPRFromObjectPath (Document pDocument, String pToString, 
        String pResourceString, CIMObjectPath pObjectPath)
    {
        // The EPR holds the address text and ReferenceParameters, the same pair written inline for
        // reference properties.
        Element wsaEPR = pDocument.createElementNS (WSCIMNamespaceConstants.getNamespace
                        ("wsa"), "wsa" + ":" + ENDPOINT_REFERENCE);
        
        Element wsaAddress = pDocument.createElementNS (WSCIMNamespaceConstants.getNamespace
                ("wsa"), "wsa" + ":" + ADDRESS);
        wsaAddress.setTextContent (pToString);
        
        wsaEPR.appendChild (wsaAddress);
        
        Element wsaRP = getReferenceParametersFromObjectPath (pDocument, pResourceString, pObjectPath);
        wsaEPR.appendChild (wsaRP);
        
        return wsaEPR;
   }
    
    //
    // Return a ReferenceParameter element from a given CIMObjectpath
    //
    public static Element getReferenceParametersFromObjectPath (Document pDocument, 
       String pResourceString, CIMObjectPath pObjectPath)
    {
        // Order inside ReferenceParameters is ResourceURI first, then the SelectorSet.
        Element wsaRP = pDocument.createElementNS (WSCIMNamespaceConstants.getNamespace
                        ("wsa"), "wsa" + ":" + REFERENCE_PARAMETERS);
        
        Element wsaURI = pDocument.createElementNS (WSCIMNamespaceConstants.getNamespace
                 ("wsman"), "wsman" + ":" + RESOURCE_URI);
        
        // Same fallback as for instances: the schema name if set, else the DMTF schema base plus
        // the object name.
        if (null == pObjectPath.getXmlSchemaName()) {
            wsaURI.setTextContent("http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/" + pObjectPath.getObjectName());
        }
        else {
            wsaURI.setTextContent (pObjectPath.getXmlSchemaName());
        }
        
        wsaRP.appendChild (wsaURI);
        
        Element selectorSet = getSelectorFromObjectPath (pDocument, pObjectPath, 
           true , ANON, pResourceString);
        wsaRP.appendChild(selectorSet);
        
        return wsaRP;
    }
    
    //
    // Make a <wsman:SelectorSet> Element with in the Document provided.
    //
    public static Element getSelectorFromObjectPath (Document document, CIMObjectPath pOP,
        boolean pIncludeNamespace, String address, String resourceID)
    {
        //
        // XML tags used in SelectorSet.
        //
        String SELECTORSET      = "SelectorSet";
        String SELECTOR         = "Selector";

        Element selectorSet = document.createElementNS (WSCIMNamespaceConstants.getNamespace
              ("wsman"), "wsman" + ":" + SELECTORSET);

        //
        // Set the namespace element as a Selector.
        //
        if (pIncludeNamespace) 
        {
            Element selector = document.createElementNS (WSCIMNamespaceConstants.getNamespace
                   ("wsman"), "wsman" + ":" + SELECTOR);
            // The namespace selector is created first and added only if the path has a non-empty
            // namespace, which puts it ahead of the key selectors.
            selector.setAttribute(NAME, __CIMNAMESPACE);
            selector.setTextContent (pOP.getNamespace());
                
            if (pOP.getNamespace() != null && !pOP.getNamespace().equals("")) {
                selectorSet.appendChild(selector);
            }
        }

        //
        // Now set all the other selectors that are part of ObjectPath.
        //
        for (CIMProperty<?> p : pOP.getKeys()) 
        {
            Element selector = document.createElementNS (WSCIMNamespaceConstants.getNamespace
               ("wsman"), "wsman" + ":" + SELECTOR);
            
            selector.setAttribute(NAME, p.getName());
            
            if (p.getValue () != null) 
            {
               if (p.getValue () instanceof CIMObjectPath) 
               {
                  CIMObjectPath op = (CIMObjectPath) p.getValue ();
                  // Recursion through getEPRFromObjectPath and
                  // getReferenceParametersFromObjectPath back into this method nests one EPR per
                  // level of reference-valued keys.
                  selector.appendChild (getEPRFromObjectPath (document, address, op.getXmlSchemaName(), op));
               }
               else if (p.getDataType ().getType () == CIMDataType.DATETIME) {
                   // Datetime keys use the "wsman" prefix for the typed child, e.g.
                   // wsman:Datetime.
                   addDateTimeElement (document, selector, ((CIMDateTime) p.getValue ()).getDateTimeString (), "wsman");
               }
               else {
                   selector.setTextContent (p.getValue ().toString ());
               }
            }
            
            selectorSet.appendChild (selector);
        }      
            
        return selectorSet;
    }

    /**
     * This method converts a CIMArgument object to element(s) appended to root
     * 
     * @param	pToString -- Address of the WSMAN server
     */
    public static void setCIMArgument (Document document, Element root, String pResourceString, 
        CIMArgument<?> argument, String pToString, String abbr)
    {
        // A null argument or one with no data type adds nothing to root.
        if (null == argument) 
        {
            return;
        }

        CIMDataType propType = argument.getDataType ();

        if (propType == null) {
            return;
        }

        // A null value, array or reference alike, takes the last branch below.
        if (propType.isArray () && argument.getValue () != null) 
        {
            // Each array item gives a sibling element named after the argument; null items give
            // empty elements.
            Object[] objects = (Object[]) argument.getValue ();
            for (Object o : objects) 
            {
                Element pElement = document.createElement (abbr + ":" + argument.getName());
                if (o != null) 
                {
                   if (propType.getType () == CIMDataType.DATETIME) 
                   {
                      addDateTimeElement (document, pElement, ((CIMDateTime) o).getDateTimeString (), abbr);
                   }
                    else if (propType.getType() == CIMDataType.REFERENCE) 
                    {
                        Element wsaAddress = document.createElementNS (WSCIMNamespaceConstants.getNamespace
                           ("wsa"), 
                           "wsa" + ":" + ADDRESS);
                        wsaAddress.setTextContent(pToString);
                        pElement.appendChild(wsaAddress);

                        // The resource string is null here; the ResourceURI element still comes
                        // from the object path itself.
                        Element rp = getReferenceParametersFromObjectPath (document, null, 
                                (CIMObjectPath) o);
                        pElement.appendChild(rp);
                    }
                    else {
                        pElement.setTextContent (o.toString ());
                        }
                }
                
                root.appendChild (pElement);
            }
        }
        else if (propType.getType() == CIMDataType.REFERENCE && argument.getValue () != null) {
            // A single reference argument gets the same address plus ReferenceParameters layout as
            // an array item.
            Element pElement = document.createElement (abbr + ":" + argument.getName());

            Element wsaAddress = document.createElementNS (WSCIMNamespaceConstants.getNamespace
                ("wsa"), "wsa" + ":" + ADDRESS);

            wsaAddress.setTextContent (pToString);

            pElement.appendChild (wsaAddress);

            CIMObjectPath op = (CIMObjectPath) argument.getValue ();

            Element rp = getReferenceParametersFromObjectPath (document, null, op);
            pElement.appendChild (rp);

            root.appendChild (pElement);
        }
        else {
            // Scalars and any null value end here; a null value yields an empty element, and a
            // non-null one gets a typed datetime child or toString text.
            Element pElement = document.createElement (abbr + ":" + argument.getName());

            if (argument.getValue () != null) 
            {
                if (propType.getType () == CIMDataType.DATETIME) 
                {
                   addDateTimeElement (document, pElement, ((CIMDateTime) argument.getValue()).getDateTimeString (), abbr);
                }
                else {
                   pElement.setTextContent (argument.getValue ().toString ());
                   }
            }

            root.appendChild (pElement);
        }
    }
    
    //
    // Return an XML representation of the datetime
    //
    private static void addDateTimeElement (Document document, Element pElement, String pCIMDateTimeString, String abbr)
    {
        // Turns a CIM datetime string of the DMTF form yyyymmddHHMMSS.mmmmmm plus a sign and
        // three-digit offset into XML Schema text under a sub-element named Interval, Datetime,
        // Date or Time; other input keeps the raw text under CIM_DateTimeString.
        String UTC;
        
        String subElementLabel = "CIM_DateTimeString";
        String subElementValue = pCIMDateTimeString;
        
        // Only exactly 25 characters are parsed; a null string or any other length falls through
        // with label CIM_DateTimeString and the text unchanged.
        if ((null != pCIMDateTimeString) && (pCIMDateTimeString.length() == 25))
        {
            String dateString = pCIMDateTimeString.substring (0, 8);
            String timeString = pCIMDateTimeString.substring (8, 14);
            // Position 21 is "+" or "-" for a timestamp and ":" for an interval, and decides which
            // form is produced.
            String sign = pCIMDateTimeString.substring (21, 22);
            
            //
            // Only convert when no "*" appears past the start of the date or time strings;
            // otherwise the raw CIM datetime string is kept
            //
            if ((timeString.indexOf("*") <= 0) && (dateString.indexOf("*") <= 0))
            {
                StringBuilder buf = new StringBuilder();
                
                String hours = timeString.substring (0, 2);
                String minutes = timeString.substring (2, 4);
                String seconds = timeString.substring (4, 6);
                // The six characters after the dot at position 14, which may end in "*" wildcards.
                String msString = pCIMDateTimeString.substring (15, 21);
                
                //
                // This is an interval, so we need to retransform this into the right format
                // Note that leading zeros are stripped
                //
                if (sign.equals (":"))
                {
                    // Example: "00000001020304.000000:000" gives P1DT2H3M4S; an all-zero interval
                    // gives PT0S, because zero days, hours and minutes are dropped but seconds are
                    // always written.
                    subElementLabel = "Interval";
                    
                    buf.append ("P");
                    
                    if (dateString.indexOf ("*") == -1)
                    {
                        if (!dateString.equals ("00000000"))
                        {
                            // The pattern drops leading zeros, so "00000012" days are written as
                            // 12D.
                            DecimalFormat decFormat = new DecimalFormat("#######0");
                            buf.append (decFormat.format (Integer.parseInt (dateString)));
                            buf.append ("D");
                        }
                    }
                    
                    //
                    // Now the time string
                    //
                    DecimalFormat decFormat = new DecimalFormat("#0");
                    //
                    // We only print this out if there isn't a "*"
                    //
                    if (timeString.indexOf ("*") == -1)
                    {
                        buf.append ("T");
                        
                        if (!hours.equals ("00"))
                        {
                            buf.append (decFormat.format (Integer.parseInt (hours)));
                            buf.append ("H");
                        }
                        
                        if (!minutes.equals ("00"))
                        {
                            buf.append (decFormat.format (Integer.parseInt (minutes)));
                            buf.append ("M");
                        }
                        
                        try {
                            // Removes a leading zero from the seconds, "05" becoming "5"; text
                            // that is not a number is kept unchanged.
                            Integer i = Integer.parseInt (seconds);
                            seconds = i.toString ();
                        }
                        catch (NumberFormatException eNumError) { }
                        
                        String secString = seconds;
                        int index = msString.indexOf ("*");
                        
                        //
                        // Match is at "0*****"
                        // Skip it
                        //
                        if (index == 0)
                        { 
                        }
                        else {
                            //
                            // No match. So, a number, which could be "0"
                            //
                            if (index == -1)
                            {
                                int ms = 0;
                                try {
                                   ms = Integer.parseInt (msString);
                                }
                                catch (NumberFormatException exNum) { }
                    
                                // Fractions are appended only when non-zero and then with all six
                                // digits, so "250000" after 4 seconds gives "4.250000"; a partly
                                // wildcarded "12****" gives "4.12" through the branch below.
                                if (ms > 0)
                                {
                                   secString =   seconds +
                                       "." +
                                       msString;
                                }
                                else {
                                   secString = seconds;
                                }
                            }
                            else {
                                //
                                // We have a match other than at 0
                                //
                                secString = seconds + 
                                   "." +
                                   msString.substring (0, index);
                            }
                            
                            seconds = secString;
                        }
                        
                        buf.append (seconds);
                        buf.append ("S");
                    }
                }
                else {
                    // Example: "********103045.250000+060" has a wildcard date, so no date part is
                    // written and the result is T10:30:45.25+01:00 under the label Time.
                    subElementLabel = "Datetime";
                    //
                    // We should NOT print this out if there is a "*"
                    //
                    if (dateString.indexOf ("*") == -1)
                    {
                        // With a literal date and a wildcard time only yyyy-mm-dd plus the offset
                        // is written, under the label Date.
                        String year = pCIMDateTimeString.substring (0, 4);
                        String month = pCIMDateTimeString.substring (4, 6);
                        String day = pCIMDateTimeString.substring (6, 8);
                           
                        buf.append (year);
                        buf.append ("-");
                        buf.append (month);
                        buf.append ("-");
                        buf.append (day);
                        
                        if (timeString.indexOf ("*") != -1)
                        {
                            subElementLabel = "Date";
                        }
                    }
                    
                    //
                    // Now the time portion
                    //
                    if (timeString.indexOf ("*") == -1)
                    {
                        buf.append ("T");

                        buf.append (hours);
                        buf.append (":");
                        buf.append (minutes);
                        buf.append (":");
                        
                        int index = msString.indexOf ("*");
                        // Index 0 means the whole fraction is wildcarded, so only the bare seconds
                        // are passed on to the formatting below.
                        if (index == 0)
                        {
                            //
                            // Match is at "0*****"
                            // Skip it
                            //
                        }
                        else {
                            if (index == -1)
                            {
                                seconds = seconds + 
                                    "." +
                                    msString;
                            }
                            else {
                                seconds = seconds + 
                                    "." +
                                    msString.substring (0, index);
                            }
                        }
                        
                        try 
                        {
                            // Parsing normalises the seconds to two digits and at least one
                            // decimal, so "45.250000" is written as 45.25 and "05" as 05.0.
                            // If parsing fails, the raw text is kept instead.
                            buf.append (new DecimalFormat ("00.0#####", DecimalFormatSymbols.getInstance (Locale.ROOT))
                                .format (Double.parseDouble (seconds)));
                        }
                        catch (NumberFormatException eNumber) {
                            buf.append (seconds);
                        }
                        
                        if (dateString.indexOf ("*") != -1)
                        {
                            subElementLabel = "Time";
                        }
                    }
                    
                    // The last three characters are the offset in minutes; "000" is written as Z.
                    UTC = pCIMDateTimeString.substring (22, 25);
                    
                    if (UTC.equals ("000"))
                    {
                        buf.append ("Z");
                    }
                    else {
                        try 
                        {
                            DecimalFormat decFormat = new DecimalFormat("00");
                            // Minutes are split into hours and minutes, e.g. "330" gives 5 and 30,
                            // written with the sign as +05:30.
                            int UTCMins = Integer.parseInt (UTC);
                            int UTCHours = UTCMins / 60;
                            UTCMins = UTCMins - (UTCHours * 60);
                            buf.append (sign);
                            buf.append (decFormat.format (UTCHours));
                            buf.append (":");
                            buf.append (decFormat.format (UTCMins));
                        }
                        catch (NumberFormatException incorrectValue)
                        {
                        }
                    }
                }
                
                subElementValue = buf.toString ();
            }
        }
        
        // The sub-element uses the caller's prefix without a namespace URI, so that prefix must be
        // declared by an ancestor.
        Element subElement = document.createElement (abbr + ":" + subElementLabel);
        subElement.setTextContent (subElementValue);
        pElement.appendChild (subElement);
    }
}
