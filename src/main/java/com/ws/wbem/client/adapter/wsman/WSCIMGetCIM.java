/*
 * Turns the DOM of WS-Management SOAP responses into javax.cim objects: single instances, lists of
 * instances or object paths from an Items element, object paths from ResourceURI and SelectorSet
 * elements, method output arguments, Identify data, enumeration contexts and WBEMExceptions built
 * from SOAP faults. Most public methods walk the tree in document order with NodeTreeWalker. They
 * match elements by a suffix of the name or by the local name after the first colon, so any prefix
 * is accepted. A class element is recognised by a namespace URI that ends with its own local name,
 * and a class name taken from a ResourceURI is its last '/' segment. Date and interval text is
 * rewritten into CIM datetime strings before the library's datetime classes parse it. No state is
 * kept between calls, and several readers check for a fault as they walk, throwing the
 * WBEMException that getException builds from the document.
 */
package com.ws.wbem.client.adapter.wsman;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.wbemservices.wbem.cimxml.NodeTreeWalker;

/**
 * Holds only static methods and constants, so calls share no state and may be made in any order;
 * every result is built fresh from the node or document passed in.
 */
public class WSCIMGetCIM
{

    /**
     * Local name, compared without case, of the output child whose trimmed text becomes the method
     * result instead of an argument.
     */
    private static final String RETURN_VALUE = "ReturnValue";
    /**
     * Suffix of the fault element whose Text child supplies the reason part of the exception
     * message.
     */
    private static final String REASON = "Reason";
    /**
     * Joined to the method name with an underscore to form the output element name, e.g. method
     * StartService looks for StartService_OUTPUT, compared without case.
     */
    private static final String OUTPUT = "OUTPUT";
    /**
     * Selector name, compared without case, whose text sets the namespace of the path instead of
     * adding a key.
     */
    private static final String __CIMNAMESPACE = "__cimnamespace";
    /**
     * Attribute of a Selector element whose value is the key name.
     */
    private static final String NAME = "Name";

    /**
     * Reads the first class element found under inputNode, in document order, and builds an
     * instance from its child elements as string, datetime or reference properties, with repeated
     * names merged into arrays. A class element is one whose namespace URI ends with its local
     * name, e.g. a URI ending in CIM_Foo with element p:CIM_Foo. The path takes scheme, host, port
     * and namespace from opNamespace, no keys, and the namespace URI as XML schema name. A fault
     * action met first throws getException's result, and a body without a class element throws
     * status 1.
     */
    public static CIMInstance getCIMInstance(Node inputNode, CIMObjectPath opNamespace) throws WBEMException
    {
        // propNames mirrors the names held in properties, since both are added to together, so a
        // repeated element can be found and merged into the earlier property.
        ArrayList<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
        ArrayList<String> propNames = new ArrayList<String>();
        // Both stay null until a class element is found; a null class name after the walk means
        // the body held no instance.
        String instanceClassName = null;
        String xmlSchemaName = null;
        try
        {
            NodeTreeWalker walker = new NodeTreeWalker(inputNode);
            Node node = walker.getCurrentNode();
            while (node != null)
            {
                // Runs on every node visited before the class element, so a fault action found
                // first ends the read with the exception built from the whole owner document.
                if (node.getNodeName() != null && node.getNodeName().endsWith("Action")
                    && node.getTextContent().equals("http://schemas.xmlsoap.org/ws/2004/08/addressing/fault"))
                {
                    throw getException(inputNode.getOwnerDocument());
                }
                
                // When the caller gave no path, a SelectorSet met before the class element
                // supplies one; since no resource is passed, only a namespace from a
                // __cimnamespace selector carries over and the keys are dropped.
                if (localName(node.getNodeName()).equals("SelectorSet") && opNamespace == null)
                    opNamespace = getCIMObjectPathFromSelectorSet(opNamespace, node, null);

                // Elements of other namespaces, such as SOAP headers or body wrappers, fail this
                // test and the walk moves on to the next node.
                if (node.getNamespaceURI() != null && node.getNodeName() != null
                    && node.getNamespaceURI().endsWith(localName(node.getNodeName())))
                {
                    // The full namespace URI becomes the XML schema name of the resulting path.
                    xmlSchemaName = node.getNamespaceURI();
                    instanceClassName = localName(node.getNodeName());
                    NodeList childNodes = node.getChildNodes();

                    // Each element child holds one property value; the label lets a merged repeat
                    // jump straight to the next child.
                    nextChild: for (int i = 0; i < childNodes.getLength(); i++)
                    {
                        Node child = childNodes.item(i);
                        // Only elements are properties; white space between them is passed over.
                        if (child.getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        NodeList grandChildren = child.getChildNodes();
                        
                        // The prefix is dropped from the property name; textContent covers all
                        // descendant text, so a value wrapped in a Datetime or similar marker
                        // element is read through the wrapper.
                        String pName = localName(child.getNodeName());
                        String textContent = child.getTextContent();
                        
                        // Check if xsi:nil is set to true,
                        //if so then null should be set.

                        if(child.hasAttributes())
                        {
                            NamedNodeMap attrs = child.getAttributes();
                            for(int attrIndex=0; attrIndex < attrs.getLength(); attrIndex++)
                            {
                                Attr attribute = (Attr)attrs.item(attrIndex);
                                // Matched on the qualified name, so nil is honoured only when
                                // written with the xsi prefix; a nil element then yields a null
                                // value rather than empty text.
                                if(("xsi:nil".equals(attribute.getName())
                                        && "true".equals(attribute.getValue())))
                                {
                                    textContent = null;
                                }
                            }
                        }

                        // A property is a reference when any child is ReferenceParameters or
                        // EndpointReference; a child named Date, Time, Datetime,
                        // CIM_DateTimeString or Interval marks a datetime and records which form
                        // to parse.
                        boolean isAssociation = false;
                        String dateTimeType = null;
                        for (int j = 0; j < grandChildren.getLength(); j++)
                        {
                            Node childNode = grandChildren.item(j);
                            String childName = localName(childNode.getNodeName());
                            if (childName != null)
                            {
                                if (childName.equalsIgnoreCase("ReferenceParameters")
                                        || childName.equalsIgnoreCase("EndpointReference"))
                                {
                                    // Each reference child adds its own property, and references
                                    // skip the merging below, so a repeated reference name gives
                                    // separate properties.
                                    propNames.add(pName);
                                    // The referenced path comes from the SelectorSet under this
                                    // child, and its class names the reference type.
                                    CIMObjectPath p = getCIMObjectPath(opNamespace, childNode);
                                    properties.add(new CIMProperty(pName, new CIMDataType(p.getObjectName()), p, true));
                                    isAssociation = true;
                                }
                                else if (isDateTimeType(childName))
                                {
                                    dateTimeType = childName;
                                }
                            }
                        }
                        if (!isAssociation)
                        {
                            // See if pName is already in propNames
                            if (propNames.contains(pName))
                            {
                                // The first element of the name decides the array type: repeats
                                // of a datetime property are read as datetimes, and repeats of a
                                // string property, such as a datetime text that did not parse,
                                // keep their raw text.
                                CIMDataType dType = CIMDataType.STRING_ARRAY_T;
                                // get the original property from properties
                                // with pName add the
                                // value to it and continue nextChild
                                for (int j = 0; j < properties.size(); j++)
                                {
                                    CIMProperty<?> prop = properties.get(j);
                                    if (prop.getName().equals(pName))
                                    {
                                        Object[] newVal = null;
                                        // Handle date type arrays
                                        if (prop.getDataType().getType() == CIMDataType.DATETIME)
                                        {
                                            // From here the merged property is a datetime array; a
                                            // later value that fails to parse, or has no marker
                                            // element, adds a null element.
                                            dType = CIMDataType.DATETIME_ARRAY_T;
                                            if(prop.getDataType().isArray())
                                            {
                                                // Third and later values copy the existing array
                                                // into a list and append, so each repeat rebuilds
                                                // the whole array.
                                                CIMDateTime[] pVal = (CIMDateTime[]) prop.getValue();
                                                ArrayList<CIMDateTime> aList = new ArrayList<CIMDateTime>(Arrays.asList(pVal));
                                                aList.add(getDateTimeValue(textContent, dateTimeType));
                                                newVal = aList.toArray(new CIMDateTime[aList.size()]);
                                            }
                                            else
                                            {
                                                // Second value: the earlier scalar datetime becomes
                                                // element 0 of a two-element array.
                                                newVal = new CIMDateTime[2];
                                                newVal[0] = prop.getValue();
                                                newVal[1] = getDateTimeValue(textContent, dateTimeType);
                                            }
                                        }
                                        else if(prop.getDataType().isArray())
                                        {
                                            // String arrays grow the same way; the raw text, null
                                            // for xsi:nil, is appended.
                                            String[] pVal = (String[]) prop.getValue();
                                            ArrayList<String> aList = new ArrayList<String>(Arrays.asList(pVal));
                                            aList.add(textContent);
                                            newVal = aList.toArray(new String[aList.size()]);
                                        }
                                        else
                                        {
                                            // A scalar string turns into a two-element string
                                            // array, the earlier value first.
                                            newVal = new String[2];
                                            newVal[0] = prop.getValue();
                                            newVal[1] = textContent;
                                        }
                                        // The merged values replace the old property at the same
                                        // index, keeping document order of first appearance.
                                        properties.set(j, new CIMProperty(pName, dType, newVal));
                                        continue nextChild;
                                    }
                                }
                                continue nextChild;
                            }
                            // Otherwise
                            propNames.add(pName);
                            Object val = textContent;
                            CIMDataType dType = CIMDataType.STRING_T;
                            // A datetime marker keeps the parsed value when parsing worked, and
                            // also when the text is null or blank, giving a DATETIME property with
                            // a null value. Non-blank text that fails to parse stays a string,
                            // e.g. a Datetime wrapper holding unknown gives STRING_T unknown.
                            if (null != dateTimeType)
                            {
                                Object dtVal = getDateTimeValue(textContent, dateTimeType);
                                // The null test on textContent comes before trim, so nil text
                                // never reaches the trim call.
                                if(null != dtVal || (null == dtVal && null == textContent)
                                        || (textContent.trim().length() == 0))
                                {
                                    val = dtVal;
                                    dType = CIMDataType.DATETIME_T;
                                }
                            }
                            properties.add(new CIMProperty(pName, dType, val));
                        }
                    }
                    // Only the first class element is read; the walk stops here, so a SelectorSet
                    // placed after it is never seen.
                    break;
                }
                else
                {
                    node = walker.nextNode();
                }
            }
            // Reaching the end of the walk without a class element means the response held no
            // instance.
            if (instanceClassName == null)
            {
                throw new WBEMException(1, "XML Parsing error: Invalid URI");
            }
            CIMObjectPath cop = null;
            // Class name and schema come from the body; scheme, host, port and namespace come from
            // opNamespace, whether the caller's or one read from a SelectorSet. No keys are set.
            if (opNamespace != null)
            {
                cop = new CIMObjectPath(opNamespace.getScheme(), opNamespace.getHost(), opNamespace.getPort(),
                    opNamespace.getNamespace(), instanceClassName, null, xmlSchemaName);
            }
            else
            {
                // Without any namespace source the path holds the class name alone.
                cop = new CIMObjectPath(instanceClassName);
            }

            return new CIMInstance(cop, properties.toArray(new CIMProperty[properties.size()]));
        }
        catch (Exception e)
        {
            // A fault built by getException passes through unchanged. Every other failure leaves
            // as status 1 with only the message kept.
            throw e instanceof WBEMException ? (WBEMException) e : new WBEMException(1, e.getLocalizedMessage());
        }
    }

    /**
     * Appends every instance of an enumeration response to cimInstances in document order and
     * returns the last non-empty EnumerationContext text, or null. Under each element ending in
     * Items, an Item child gives an instance whose path comes from its EndpointReference when
     * present, else from its class element; a class element directly under Items is read on its
     * own. Each instance is read with path supplying scheme, host, port and namespace. A fault
     * action met during the walk throws getException's result, and other failures become status 1.
     */
    public static String getCIMInstances(Document document, CIMObjectPath path, ArrayList<CIMInstance> cimInstances)
            throws WBEMException
    {
        String returnContext = null;
        try
        {
            NodeTreeWalker walker = new NodeTreeWalker(document);
            Node node = walker.getCurrentNode();
            while (node != null)
            {
                String name = node.getNodeName();
                if (name == null)
                {
                    continue;
                }
                if (name.endsWith("Action")
                    && node.getTextContent().equals("http://schemas.xmlsoap.org/ws/2004/08/addressing/fault"))
                {
                    throw getException(document);
                }

                if (localName(node.getNodeName()).equals("SelectorSet"))
                    getCIMObjectPathFromSelectorSet(path, node, null);

                // Only the direct children of an Items element are examined here; the walker later
                // descends through the same nodes, where the other tests simply do not match.
                if (name.endsWith("Items"))
                {
                    NodeList itemNodes = node.getChildNodes();
                    for (int i = 0; i < itemNodes.getLength(); i++)
                    {
                        Node itemNode = itemNodes.item(i);
                        String itemName = itemNode.getNodeName();
                        if (itemName != null)
                        {
                            if (itemName.endsWith("Item"))
                            {
                                CIMInstance ci = null;
                                CIMObjectPath op = null;
                                NodeList itemChildren = itemNode.getChildNodes();
                                // Within one Item, the last class element and the last
                                // EndpointReference win if several appear.
                                for (int j = 0; j < itemChildren.getLength(); j++)
                                {
                                    Node itemChild = itemChildren.item(j);
                                    String itemChildName = itemChild.getNodeName();
                                    if (itemChildName != null)
                                    {
                                        if (itemChild.getNamespaceURI() != null && itemChild.getNamespaceURI().endsWith(localName(itemChild.getNodeName())))
                                        {
                                            ci = getCIMInstance(itemChild, path);
                                        }
                                        if (itemChild.getNodeName().endsWith("EndpointReference"))
                                        {
                                            op = getCIMObjectPath(path, itemChild);
                                        }
                                    }
                                }
                                // The endpoint reference's path, which carries the selector keys,
                                // takes priority over the key-less path getCIMInstance builds.
                                if(op == null)
                                    op =  null != ci?ci.getObjectPath():null;
                                
                                // The instance is rebuilt so that its properties sit under the
                                // chosen path.
                                cimInstances.add(new CIMInstance(op, (null != ci?ci.getProperties():null)));
                            }
                            else if (itemNode.getNamespaceURI() != null && itemNode.getNamespaceURI().endsWith(localName(itemNode.getNodeName())))
                            {
                                cimInstances.add(getCIMInstance(itemNode, path));
                            }
                            itemNode = walker.nextNode();
                        }
                    }
                }
                // Tested on every node, so when several contexts appear the last one is returned.
                if (node.getNodeName() != null && node.getNodeName().endsWith("EnumerationContext"))
                {
                    returnContext = node.getTextContent();
                }
                node = walker.nextNode();
            }
            // An empty context element counts as none.
            return (null != returnContext && !returnContext.isEmpty() ? returnContext : null);
        }
        catch (Exception e)
        {
            throw e instanceof WBEMException ? (WBEMException) e : new WBEMException(1, e.getLocalizedMessage());
        }
    }

    /**
     * Builds the path named in a header: ResourceURI text supplies the resource and the first
     * SelectorSet the keys. The walk returns at that SelectorSet, so only a ResourceURI before it
     * counts. With no SelectorSet the path has no keys and path must be non-null for scheme, host,
     * port and namespace; with no ResourceURI either, the result is null. Unlike the Node
     * overload, the URI text is not trimmed.
     */
    public static CIMObjectPath getCIMObjectPath(CIMObjectPath path, Document document)
    {
        String instanceClassName = null;
        NodeTreeWalker walker = new NodeTreeWalker(document);
        Node node = walker.getCurrentNode();
        while (node != null)
        {
            if (localName(node.getNodeName()) == null)
            {
                node = walker.nextNode();
                continue;
            }
            // A later ResourceURI replaces an earlier one until a SelectorSet is reached.
            if (localName(node.getNodeName()).equalsIgnoreCase("ResourceURI"))
            {
                instanceClassName = node.getTextContent();
            }
            if (localName(node.getNodeName()).equals("SelectorSet"))
            {
                return getCIMObjectPathFromSelectorSet(path, node, instanceClassName);
            }
            node = walker.nextNode();
        }
        
        if(instanceClassName == null || instanceClassName.length() == 0)
            return null;
        
        // The class name is the last segment of the URI, e.g. a URI ending in /CIM_ComputerSystem
        // gives CIM_ComputerSystem; a URI without '/' is used whole, since lastIndexOf gives -1
        // and the substring starts at 0.
        String className = instanceClassName.substring(instanceClassName.lastIndexOf("/") + 1);
        return new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(), path.getNamespace(), className, null,
                instanceClassName);
    }
    
    /**
     * Reads an endpoint reference or ReferenceParameters subtree into a path, using the trimmed
     * ResourceURI seen before the first SelectorSet. Returns null when the subtree has no
     * SelectorSet, even if a ResourceURI was found.
     */
    public static CIMObjectPath getCIMObjectPath(CIMObjectPath path, Node inputNode)
    {
        String instanceClassName = null;
        NodeTreeWalker walker = new NodeTreeWalker(inputNode);
        Node node = walker.getCurrentNode();
        while (node != null)
        {
            if (localName(node.getNodeName()) == null)
            {
                node = walker.nextNode();
                continue;
            }
            //get resourceURI from epr
            if (localName(node.getNodeName()).equalsIgnoreCase("ResourceURI"))
            {
                instanceClassName = node.getTextContent();
                // Trimmed so that surrounding whitespace does not end up in the class name cut
                // from the last segment.
                instanceClassName = (null != instanceClassName? instanceClassName.trim() : null);               
            }
            if (localName(node.getNodeName()).equals("SelectorSet"))
            {
                return getCIMObjectPathFromSelectorSet(path, node, instanceClassName);
            }
            node = walker.nextNode();
        }

        return null;
    }

    /**
     * Turns the Selector children of a SelectorSet into a path. The namespace starts from path and
     * is replaced by a __cimnamespace selector; other selectors become keys, plain text as string
     * keys and a nested EndpointReference as a reference key read from its ReferenceParameters.
     * With a non-blank resource the path gets the class from its last segment, the keys and the
     * resource as XML schema name, plus scheme, host and port from path when given. Without one,
     * the keys are not used and only the namespace is kept under an empty class name.
     */
    public static CIMObjectPath getCIMObjectPathFromSelectorSet(CIMObjectPath path, Node selectorSetNode, String resource)
    {
        String namespace = null;
        if (null != path)
            namespace = path.getNamespace();

        ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

        NodeList cNodes = selectorSetNode.getChildNodes();
        for (int i = 0; i < cNodes.getLength(); i++)
        {
            Node node = cNodes.item(i);
            String name = node.getNodeName();
            if (name != null)
            {
                // Selectors are found by local name without case; other children, such as
                // whitespace text, are passed over.
                if (localName(name) != null && localName(name).equalsIgnoreCase("Selector"))
                {
                    NamedNodeMap attrs = node.getAttributes();
                    // Each Selector is expected to carry a Name attribute; its value becomes the
                    // key name.
                    Node nameAttr = attrs.getNamedItem(NAME);

                    // A selector may carry an EndpointReference;
                    // it is then added to props as a reference key
                    boolean isReference = false;
                    CIMObjectPath refPath = null;
                    NodeList scNodes = node.getChildNodes();
                    for(int j = 0; j < scNodes.getLength(); j++) {
                      Node sceNode = scNodes.item(j);
                      String scename = sceNode.getNodeName();
                      if(scename != null) {
                        // Only the ReferenceParameters child of the nested endpoint reference is
                        // read, resolved against the same outer path; if several appear, the last
                        // one wins.
                        if("EndpointReference".equals(localName(scename))) {
                            isReference = true;
                          NodeList eprNodes = sceNode.getChildNodes();
                          for(int k = 0; k < eprNodes.getLength(); k++) {
                            Node eprNode = eprNodes.item(k);
                            String eprname = eprNode.getNodeName();
                            if(eprname != null && "ReferenceParameters".equals(localName(eprname))) {
                              refPath = getCIMObjectPath(path, eprNode);
                            }
                          }
                        }
                      }
                    }
                    // The namespace selector's full text, untrimmed, becomes the namespace.
                    if (nameAttr.getNodeValue().equalsIgnoreCase(__CIMNAMESPACE))
                    {
                        namespace = node.getTextContent();
                    }
                    else
                    {
                        // A reference selector whose ReferenceParameters gave no path, because it
                        // held no SelectorSet, is left out rather than added with a null value.
                        if(isReference) {
                            if(null != refPath)
                                props.add(new CIMProperty(nameAttr.getNodeValue(), new CIMDataType(refPath.getObjectName()),
                                        refPath));                              
                        }
                        else
                        {
                            props.add(new CIMProperty(nameAttr.getNodeValue(), CIMDataType.STRING_T, node.getTextContent()));
                        }
                    }
                }
            }
        }

        CIMObjectPath retOP = null;
        // A resource of only whitespace counts as none.
        if (resource != null && resource.trim().length() != 0)
        {
            String className = resource.substring(resource.lastIndexOf("/") + 1);
            if(null != path)
                retOP = new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(), namespace, className,
                        props.toArray(new CIMProperty[props.size()]), resource);
            else
                retOP = new CIMObjectPath(null, null, null, namespace, className, props.toArray(new CIMProperty[props.size()]),
                        resource);            
        }
        else
        {
            // Callers that pass no resource, such as getCIMInstance, rely on this path for its
            // namespace only.
            retOP = new CIMObjectPath(null, null, null, namespace, "", null);
        }

        return retOP;
    }
    
    /**
     * Collects paths from an enumeration that returns endpoint references: each EndpointReference
     * directly under an Items element is read with getCIMObjectPath and appended to opList in
     * order, so one without a SelectorSet adds a null entry. Returns the last non-empty
     * EnumerationContext text, or null. A fault action met during the walk throws getException's
     * result; other failures become status 1.
     */
    public static String getCIMObjectPaths(Document document, CIMObjectPath path, ArrayList<CIMObjectPath> opList)
           throws WBEMException
    {
        try
        {
            String returnContext = null;
            NodeTreeWalker walker = new NodeTreeWalker(document);
            Node node = walker.getCurrentNode();
            while (node != null)
            {
                if (node.getNodeName() != null && node.getNodeName().endsWith("Action")
                    && node.getTextContent().equals("http://schemas.xmlsoap.org/ws/2004/08/addressing/fault"))
                {
                    throw getException(document);
                }

                if (node.getNodeName() != null && node.getNodeName().endsWith("Items"))
                {
                    NodeList itemNodes = node.getChildNodes();
                    for (int j = 0; j < itemNodes.getLength(); j++)
                    {
                        Node itemNode = itemNodes.item(j);
                        String itemName = itemNode.getNodeName();
                        if (itemName.endsWith("EndpointReference") && !itemName.startsWith("/"))
                        {
                            opList.add(getCIMObjectPath(path, itemNode));
                        }
                    }
                }
                if (node.getNodeName() != null && node.getNodeName().endsWith("EnumerationContext"))
                {
                    returnContext = node.getTextContent();
                }
                node = walker.nextNode();
            }
            return (null != returnContext && !returnContext.isEmpty() ? returnContext : null);
        }
        catch (Exception e)
        {
            throw e instanceof WBEMException ? (WBEMException) e : new WBEMException(1, e.getLocalizedMessage());
        }
    }
    
    /**
     * Parses datetime text by the marker element that wrapped it and returns null on any failure,
     * including null text or a null marker, since every Throwable is swallowed. CIM_DateTimeString
     * values are already in CIM form and are taken as an interval when they contain ':', as CIM
     * interval strings end in :000. Other markers go through parseXSDDateTime: Interval gives an
     * interval; Date, Time and Datetime give an absolute value.
     */
    private static CIMDateTime getDateTimeValue(String pPropValue, String pPropType)
    {
        CIMDateTime result = null;
        try
        {
            // INSTANCE case
            if (pPropType.equalsIgnoreCase("CIM_DateTimeString"))
            {
                if (pPropValue.contains(":"))
                {
                    result = new CIMDateTimeInterval(pPropValue);
                }
                else
                {
                    result = new CIMDateTimeAbsolute(pPropValue);
                }
            }
            // Otherwise case - handle all varieties of DateTime cases here
            else
            {
                if (pPropType.equalsIgnoreCase("Interval"))
                {
                    result = new CIMDateTimeInterval(parseXSDDateTime(pPropValue, pPropType));
                }
                else
                {
                    result = new CIMDateTimeAbsolute(parseXSDDateTime(pPropValue, pPropType));
                }
            }
        }
        catch (Throwable th)
        {
        }

        return result;
    }
    
    /**
     * Reads an element whose children are property elements into an instance with string
     * properties only. The class name is the last '/' segment of the first child element's
     * namespace URI, e.g. a URI ending in /CIM_Foo gives CIM_Foo, or empty when there is no such
     * segment. The path has an empty namespace and no keys.
     */
    public static CIMInstance getEmbeddedInstance(Node node)
    {
        CIMInstance retInst = null;
        NodeList nodeList = node.getChildNodes();
        
        if(nodeList.getLength() > 0)
        {
            // Only an element as the first child, after any white space, marks an embedded
            // instance. Other text first, or no children at all, gives null, which callers use to
            // fall back to a plain string.
            Node first = nodeList.item(0);
            if(nodeList.getLength() > 1 && first.getNodeType() == Node.TEXT_NODE && first.getTextContent().trim().isEmpty())
                first = nodeList.item(1);
            // getLocalName is null for text nodes and for nodes built without namespace support,
            // and either case leads to a null result.
            String nName = (null != first?first.getLocalName():null);
            if(null != nName && !nName.equals("#text"))
            {
                String ns = first.getNamespaceURI();
                String classname = null;
                
                if(null != ns && ns.lastIndexOf('/') >= 0
                        && ns.lastIndexOf('/') <= ns.length())
                {
                    // The class name is the last segment of the first element's namespace URI. All
                    // child elements then become string properties in document order.
                    classname = ns.substring(ns.lastIndexOf('/') + 1);
                }
                
                ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
                // Every element child is read, not only those in the first child's namespace, and
                // values keep their untrimmed text.
                for (int k = 0; k < nodeList.getLength(); k++)
                {
                    Node propNode = nodeList.item(k);
                    if (propNode.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    
                    String propName = localName(propNode.getNodeName());
                    String propValue = propNode.getTextContent();
                    props.add(new CIMProperty(propName, CIMDataType.STRING_T,
                                    propValue));
                }
                
                retInst = new CIMInstance(new CIMObjectPath(null, null, null, "",
                        (classname == null?"":classname), null),
                        props.toArray(new CIMProperty[props.size()]));   
            }             
        }
        
        return retInst;
    }
    
    /**
     * Returns the text of the last element whose name ends in EnumerationContext, with empty text
     * turned into null. An element whose name ends in Fault makes the call throw getException's
     * result instead, even when a context was already read; other failures become status 1.
     */
    public static String getEnumerationContext(Document document) throws WBEMException
    {
        String context = null;
        try
        {
            NodeTreeWalker walker = new NodeTreeWalker(document);
            Node node = walker.getCurrentNode();
            while (node != null)
            {
                String nodeName = node.getNodeName();
                if (nodeName != null)
                {
                    if(nodeName.endsWith("EnumerationContext"))
                    {
                     context = node.getTextContent();
                     if (null != context && 0 == context.length())
                     {
                         context = null;
                     }
                    }
                    else if (nodeName.endsWith("Fault"))
                    {
                        throw getException(document);
                    }
                }
                node = walker.nextNode();
            }
            return context;
        }
        catch (WBEMException we)
        {
            // Rethrown as is so a fault's status and CIM_Error instances reach the caller; the
            // general catch below would otherwise wrap it and keep only the message.
            throw we;
        }
        catch (Exception e)
        {
            throw new WBEMException(1, e.getLocalizedMessage());
        }
    }

    /**
     * Builds and returns, without throwing, a WBEMException from a SOAP fault. The message is
     * code[subcode] reason, e.g. Code Value s:Receiver, Subcode Value wsman:InternalError and
     * Reason Text Failed give s:Receiver[wsman:InternalError] Failed; missing parts stay empty.
     * CIM_Error instances under Detail are attached, and the last CIMStatusCode that parses as an
     * integer sets the status, otherwise 1. A WBEMException raised while reading a CIM_Error is
     * returned in place of the built one.
     */
    public static WBEMException getException(Document fault)
    {
        String code = "";
        String subcode = "";
        String reason = "";
        CIMInstance[] cimErrors = null;
        int exceptionStatusCode = 1;
        try
        {
            NodeTreeWalker walker = new NodeTreeWalker(fault);
            Node node = walker.getCurrentNode();
            while (node != null)
            {
                String name = node.getNodeName();
                if (name == null)
                {
                    continue;
                }
                // loop through fault and fill text fields
                if (name.endsWith("Code"))
                {
                    // Only the direct children of Code are read: its Value gives the code, and the
                    // Value inside its Subcode gives the subcode.
                    NodeList cNodes = node.getChildNodes();
                    for (int i = 0; i < cNodes.getLength(); i++)
                    {
                        Node n = cNodes.item(i);
                        String name2 = n.getNodeName();
                        if (name2.endsWith("Value") && !name2.startsWith("/"))
                        {
                            code = n.getTextContent();
                        }
                        if (name2.endsWith("Subcode") && !name2.startsWith("/"))
                        {
                            NodeList scNodes = n.getChildNodes();
                            for (int j = 0; j < scNodes.getLength(); j++)
                            {
                                Node scNode = scNodes.item(j);
                                String subnodeName = scNode.getNodeName();
                                if (subnodeName.endsWith("Value") && !subnodeName.startsWith("/"))
                                {
                                    subcode = scNode.getTextContent();
                                }
                            }
                        }
                    }
                }
                // Text under Reason and Text under Detail both write reason, so whichever comes
                // later in document order wins.
                if (name.endsWith(REASON))
                {
                    NodeList reasonNodes = node.getChildNodes();
                    for (int index = 0; index < reasonNodes.getLength(); index++)
                    {
                        Node node2 = reasonNodes.item(index);
                        String node2name = node2.getNodeName();
                        if (node2name.endsWith("Text") && !node2name.startsWith("/"))
                        {
                            reason = node2.getTextContent();
                        }
                    }
                }
                if (name.endsWith("Detail"))
                {
                    NodeList detailNodes = node.getChildNodes();
                    // Each Detail builds its own list, so a later Detail with CIM_Error children
                    // replaces the errors of an earlier one, while one without them leaves them as
                    // they were.
                    ArrayList<CIMInstance> insts = new ArrayList<CIMInstance>();
                    for (int index = 0; index < detailNodes.getLength(); index++)
                    {
                        Node node2 = detailNodes.item(index);
                        String node2name = node2.getNodeName();
                        if (node2name.endsWith("Text") && !node2name.startsWith("/"))
                        {
                            reason = node2.getTextContent();
                        }
                        else
                        {
                            if (node2name.endsWith("CIM_Error"))
                            {
                                // Each CIM_Error is read as an ordinary instance with no outer
                                // path; its CIMStatusCode property arrives as a string, so it is
                                // parsed here, e.g. 6 gives status 6.
                                CIMInstance ci = getCIMInstance(node2, null);
                                try
                                {
                                    if (null != ci.getPropertyValue("CIMStatusCode"))
                                    {
                                        String val = (String) ci.getPropertyValue("CIMStatusCode");
                                        exceptionStatusCode = Integer.valueOf(val).intValue();
                                    }
                                }
                                catch (Throwable t)
                                {
                                }
                                insts.add(ci);
                            }
                        }
                    }
                    if (!insts.isEmpty())
                    {
                        cimErrors = insts.toArray(new CIMInstance[insts.size()]);
                    }
                }
                
                node = walker.nextNode();                
            }
        }
        catch (WBEMException e)
        {
            return e;
        }

        // build exception using code, subcode, reason tags
        return new WBEMException(exceptionStatusCode, code + "[" + subcode + "] " + reason, cimErrors); 
    }

    /**
     * Builds a WSMAN_Identify instance from each IdentifyResponse element met in the walk, one
     * property per child, named by its local name. A child with children becomes a string array of
     * each child node's text, so a ProductVendor element holding text X gives a one-element array;
     * a child without children becomes a string. A fault action throws getException's result, and
     * a response with no properties throws status 1. The path takes scheme, host, port, namespace
     * and schema name from opNamespace when given.
     */
    public static CIMInstance getIdentifyInstance(Node inputNode, CIMObjectPath opNamespace) throws WBEMException
    {
        ArrayList<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
        String instanceClassName = "WSMAN_Identify";
        try
        {
            NodeTreeWalker walker = new NodeTreeWalker(inputNode);
            Node node = walker.getCurrentNode();
            while (node != null)
            {
                if (node.getNodeName() != null && node.getNodeName().endsWith("Action")
                    && node.getTextContent().equals("http://schemas.xmlsoap.org/ws/2004/08/addressing/fault"))
                {
                    throw getException(inputNode.getOwnerDocument());
                }

                if (localName(node.getNodeName()).equals("IdentifyResponse"))
                {
                    NodeList nl = node.getChildNodes();
                    for (int i = 0; i < nl.getLength(); i++)
                    {
                        Node n = nl.item(i);
                        String pName = localName(n.getNodeName());
                        // hasChildNodes is true even for a lone text child, so filled elements
                        // become arrays and only empty elements become plain strings.
                        if(n.hasChildNodes())
                        {
                            ArrayList<String> val = new ArrayList<String>();
                            NodeList valNodes = n.getChildNodes();
                            for (int j = 0; j < valNodes.getLength(); j++)
                            {
                                Node valNode = valNodes.item(j);
                                val.add(valNode.getTextContent());
                            }
                            properties.add(new CIMProperty(pName, CIMDataType.STRING_ARRAY_T, val.toArray(new String[val.size()])));                            
                        }
                        else
                        {
                            properties.add(new CIMProperty(pName, CIMDataType.STRING_T, n.getTextContent()));
                        }
                    }                    
                }
                node = walker.nextNode();
            }
            // Checked after the walk, so an IdentifyResponse with no children is reported the same
            // way as a missing one.
            if (properties.isEmpty())
            {
                throw new WBEMException(1, "Invalid Identify response");
            }
            CIMObjectPath cop = null;
            // Unlike getCIMInstance, the schema name here is copied from opNamespace.
            if (opNamespace != null)
            {
                cop = new CIMObjectPath(opNamespace.getScheme(), opNamespace.getHost(), opNamespace.getPort(),
                    opNamespace.getNamespace(), "WSMAN_Identify", null, opNamespace.getXmlSchemaName());
            }
            else
            {
                cop = new CIMObjectPath("WSMAN_Identify");
            }
            return new CIMInstance(cop, properties.toArray(new CIMProperty[properties.size()]));
        }
        catch (Exception e)
        {
            throw e instanceof WBEMException ? (WBEMException) e : new WBEMException(1, e.getLocalizedMessage());
        }
    }

    
    /**
     * Reads a method's output element: the trimmed ReturnValue text is returned as a String, or
     * null when absent, and every other element child becomes an argument copied in order into
     * pOutArgs, which must have room for them all. An argument with a ReferenceParameters child
     * becomes a reference, one whose first child is an element becomes an embedded instance, and
     * any other a trimmed string. Adjacent elements with the same name merge into one array
     * argument whose kind the first decides.
     */
    public static Object getMethodResponse(Document pDoc, String pMethodName, CIMArgument<?>[] pOutArgs)
            throws WBEMException
    {
        Object result = null;
        final String outputNodeName = pMethodName + "_" + OUTPUT;
        
        NodeTreeWalker walker = new NodeTreeWalker(pDoc);
        ArrayList<CIMArgument<?>> arguments = new ArrayList<CIMArgument<?>>();
        Node node = walker.getCurrentNode();

        while (node != null)
        {
            String nodename = localName(node.getNodeName());
            
            if(nodename == null){
                node = walker.nextNode();
                continue;
            }
                
            // This fault test only looks at the end of the trimmed action text, so any Action
            // ending in fault counts.
            if(nodename.equalsIgnoreCase("Action"))
            {
                String action = (node.getTextContent() == null ? null : node.getTextContent().trim());
                if(null != action && action.endsWith("fault"))
                    throw getException(pDoc);
            }
            else if(nodename.equalsIgnoreCase(outputNodeName))
            {
                NodeList cNodes = node.getChildNodes();
                // Holds the name of the last argument added, so only adjacent repeats merge: A, A,
                // B, A gives an array A of two, then B, then a separate A. ReturnValue leaves it
                // unchanged, so A, ReturnValue, A still merges.
                String prevArgName = null;
                for(int i = 0; i < cNodes.getLength(); i++)
                {
                    Node subNode = cNodes.item(i);
                    // White space between the argument elements is passed over.
                    if(null != subNode && subNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        String subNodeName = localName(subNode.getNodeName());
                        String subNodeValue = ((null != subNode) && (subNode.getTextContent() != null)
                                ? subNode.getTextContent().trim() : null);
                        if(subNodeName.equalsIgnoreCase(RETURN_VALUE))
                        {
                            result = subNodeValue;
                        }
                        else if((null != prevArgName) && prevArgName.equalsIgnoreCase(subNodeName))
                        {
                            // if this is not a new argument, append it to the previous arg.
                            CIMArgument<?> lastArg = arguments.remove(arguments.size() -1);
                            
                            // The last argument is removed and re-added with the grown value; its
                            // type picks the array kind: a reference class name means references,
                            // OBJECT means embedded instances, anything else strings.
                            if(null != lastArg.getDataType() && null != lastArg.getDataType().getRefClassName())
                            {
                                ArrayList<CIMObjectPath> argVals = new ArrayList<CIMObjectPath>();
                                // pull out the values from arguments
                                // get the epr
                                Node refNode = getSubNode(subNode, "ReferenceParameters");
                                // A repeat of a reference argument must itself hold
                                // ReferenceParameters, or the whole response is rejected with
                                // status 1.
                                if (null == refNode)
                                {
                                    throw new WBEMException(1, "Invalid XML");
                                }
                                CIMObjectPath op = getCIMObjectPath(null, refNode);
                                
                                // check if it will be a regular ref or have to be an array ref
                                CIMDataType cdt = lastArg.getDataType();

                                if(cdt.isArray())
                                {
                                    CIMObjectPath[] oldVals = (CIMObjectPath[])lastArg.getValue();
                                    for (CIMObjectPath oldVal : oldVals)
                                    {
                                        argVals.add(oldVal);
                                    }
                                }
                                else
                                {
                                    argVals.add((CIMObjectPath)lastArg.getValue());
                                }
                                argVals.add(op);
                                // The array type takes the class of the newest reference and
                                // records the element count as its size.
                                arguments.add(new CIMArgument(subNodeName,
                                        new CIMDataType(op.getObjectName(), argVals.size()),
                                        argVals.toArray(new CIMObjectPath[argVals.size()])));
                            }
                            else if(null != lastArg.getDataType() && lastArg.getDataType().getType() == CIMDataType.OBJECT)
                            {
                              ArrayList<CIMInstance> argVals = new ArrayList<CIMInstance>();
                              CIMDataType cdt = lastArg.getDataType();

                              if(cdt.isArray())
                              {
                                  CIMInstance[] oldVals = (CIMInstance[])lastArg.getValue();
                                  for (CIMInstance oldVal : oldVals)
                                  {
                                      argVals.add(oldVal);
                                  }
                              }
                              else
                              {
                                  argVals.add((CIMInstance)lastArg.getValue());
                              }
                              // getEmbeddedInstance can return null here, which then sits in the
                              // array as a null element.
                              argVals.add(getEmbeddedInstance(subNode));

                              arguments.add(new CIMArgument(subNodeName,
                                      CIMDataType.OBJECT_ARRAY_T,
                                      argVals.toArray(new CIMInstance[argVals.size()])));
                            }
                            else
                            {
                                ArrayList<String> argVals = new ArrayList<String>();
                                // pull out the values from arguments
                                CIMDataType cdt = lastArg.getDataType();
                                
                                if(cdt.isArray())
                                {
                                    // if arg exists, is string and has > 1 value, convert it to string[]
                                    String[] oldVals = (String[])lastArg.getValue();
                                    for (String oldVal : oldVals)
                                    {
                                        argVals.add(oldVal);
                                    }
                                }
                                else
                                {
                                    // A first scalar value becomes element 0 and the new trimmed
                                    // text is appended, e.g. two adjacent Name elements holding a
                                    // and b give [a, b].
                                    argVals.add((String)lastArg.getValue());
                                }
                                argVals.add(subNodeValue);
                                arguments.add(new CIMArgument(subNodeName, CIMDataType.STRING_ARRAY_T,
                                        argVals.toArray(new String[argVals.size()])));
                            }
                            
                            prevArgName = subNodeName;
                        }
                        else
                        {
                            // A new argument is a reference when it has a direct
                            // ReferenceParameters child; otherwise an embedded instance is tried
                            // before falling back to the trimmed text.
                            Node refNode = getSubNode(subNode, "ReferenceParameters");
                            if (null != refNode)
                            {
                              CIMObjectPath op = getCIMObjectPath(null, refNode);
                              // Read without an outer path, so the reference has no scheme, host
                              // or port, and a namespace only from a __cimnamespace selector.
                              arguments.add(new CIMArgument(subNodeName, new CIMDataType(op.getObjectName()), op));
                            }
                            else
                            {
                              CIMInstance embeddedInst = getEmbeddedInstance(subNode);
                              if (null != embeddedInst)
                              {
                                  arguments.add(new CIMArgument(subNodeName,
                                          CIMDataType.OBJECT_T, embeddedInst));
                              }
                              else
                              {
                                arguments.add(new CIMArgument(subNodeName, CIMDataType.STRING_T, subNodeValue));
                              }
                            }                             
                            prevArgName = subNodeName;
                        }
                    }
                }
                // Arguments fill pOutArgs from index 0; slots past their count are left as the
                // caller set them.
                for(int i = 0; i < arguments.size(); i++)
                {
                    pOutArgs[i] = arguments.get(i);
                }
            }
            node = walker.nextNode();
        }
        return result;
    }
    
    /**
     * Returns the first direct child whose local name matches subNodeName without case, or null
     * when there is none or either argument is null; deeper descendants are not searched.
     */
    private static Node getSubNode(Node node, String subNodeName)
    {
        if(node != null && subNodeName != null)
        {
            NodeList cNodes = node.getChildNodes();
            for(int i = 0; i < cNodes.getLength(); i++)
            {
                Node subNode = cNodes.item(i);
                String nodename = localName(subNode.getNodeName());
                if(nodename != null && nodename.equalsIgnoreCase(subNodeName))
                {
                    return subNode;
                }
            }
        }
        return null;
    }
    
    /**
     * Parses a bare XSD value, choosing its form from the first non-blank character: P marks a
     * duration, and anything else is read as a date, so only the leading yyyy-mm-dd counts and the
     * time fields stay as asterisks. Returns null for null input or any parse failure.
     */
    public static CIMDateTime getXSDDateTimeValue(String pXSDString)
    {
        CIMDateTime result = null;
        if(null != pXSDString)
        {
            try
            {
                String propType = "Date";
                // check in pXSDString if P is present as first char, if yes, 
                // then set propType = "Interval".
                if(pXSDString.trim().startsWith("P"))
                {
                    propType = "Interval";
                }        
                if(propType.equalsIgnoreCase("Interval"))
                {
                    result = new CIMDateTimeInterval(parseXSDDateTime(pXSDString, propType));
                }
                else
                {
                    result = new CIMDateTimeAbsolute(parseXSDDateTime(pXSDString, propType));
                }
            }
            catch(Throwable th){}                
        }   
        
        return result;
    }

    /**
     * Marker element names, compared without case, that make a property be read as a datetime; the
     * matched name is passed to getDateTimeValue as the form to parse.
     */
    private static boolean isDateTimeType(String pNodeName)
    {
        boolean ret = false;
        if (pNodeName.equalsIgnoreCase("Date")
                || pNodeName.equalsIgnoreCase("Time")
                || pNodeName.equalsIgnoreCase("Datetime")
                || pNodeName.equalsIgnoreCase("CIM_DateTimeString")
                || pNodeName.equalsIgnoreCase("Interval"))
        {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns true at the first element whose name ends in EndOfSequence. A Fault element met
     * first throws getException's result, while one placed after EndOfSequence is never reached;
     * false when neither appears.
     */
    public static boolean isEndOfSequence(Document document) throws WBEMException
    {
        try
        {
            NodeTreeWalker walker = new NodeTreeWalker(document);
            Node node = walker.getCurrentNode();
            while (node != null)
            {
                String nodeName = node.getNodeName();
                if (nodeName != null)
                {
                    if(nodeName.endsWith("EndOfSequence"))
                    {
                        return true;
                    }
                    else if (nodeName.endsWith("Fault"))
                    {
                        throw getException(document);
                    }
                }
                node = walker.nextNode();
            }
        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Exception e)
        {
            throw new WBEMException(1, e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Strips everything up to and including the first colon, e.g. wsman:Selector gives Selector; a
     * name without a colon, such as #text, is returned as is, and null gives null.
     */
    private static String localName(String name)
    {
        if (name == null)
            return null;

        int index = name.indexOf(':') + 1;
        if (index > 0)
            return name.substring(index);
        return name;
    }

    /**
     * Converts XSD text to CIM datetime strings. Interval gives ddddddddhhmmss.mmmmmm:000; Date,
     * Time and Datetime give yyyymmddhhmmss.mmmmmm followed by a sign and a three-digit offset in
     * minutes, with asterisks for the parts the type lacks. Bad numbers throw
     * IllegalArgumentException and text too short throws from substring; both callers catch these.
     */
    private static String parseXSDDateTime(String pXSDString, String pPropType)
    {
        String ret;
        if (pPropType.equalsIgnoreCase("Interval"))
        {
            // Convert to CIM interval format
            // get rid of P if it exists which might +-Y +-M etc
            String newString = pXSDString.substring(1);
            // The leading character has already been dropped. Each of these characters, in this
            // order, cuts the string just after its first occurrence before the 'T', so nothing
            // before them reaches the day, hour, minute or second fields.
            char[] ignoreValues =
            { 'P', '-', 'Y', 'M' };
            // Examples: -P1D becomes P1D once the first character is dropped, and the P cut leaves
            // 1D; P1Y2M3D becomes 1Y2M3D, the Y cut leaves 2M3D and the M cut leaves 3D, so years,
            // months and the sign are lost. In PT90M the M follows the T and is kept for minutes.
            for (char iValue : ignoreValues)
            {
                int index = newString.indexOf(iValue);
                if (index != -1 && (newString.indexOf('T') == -1 || index < newString.indexOf('T')))
                {
                    newString = newString.substring(index + 1);
                }
            }
            // Fields default to zero and are set only when their designator is present; e.g.
            // P1DT2H3M4.5S yields 1 day, 2 hours, 3 minutes, 4 seconds and fraction 5.
            int iDays = 0;
            int iHours = 0;
            int iMins = 0;
            int iSecs = 0;
            String days = "00000000";
            String hours = "00";
            String mins = "00";
            String secs = "00";
            String mSecs = "000000";
            int index = newString.indexOf('D');
            if (index != -1)
            {
                days = newString.substring(0, index);
                newString = newString.substring(index + 1);
                try
                {
                    iDays = Integer.parseInt(days);
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalArgumentException("Invalid interval: " + pXSDString);
                }
            }
            // Hours, minutes and seconds are read only after a T, as in XSD durations.
            index = newString.indexOf('T');
            if (index != -1)
            {
                newString = newString.substring(index + 1);
                index = newString.indexOf('H');
                if (index != -1)
                {
                    hours = newString.substring(0, index);
                    newString = newString.substring(index + 1);
                    try
                    {
                        iHours = Integer.parseInt(hours);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException("Invalid interval: " + pXSDString);
                    }
                }
                index = newString.indexOf('M');
                if (index != -1)
                {
                    mins = newString.substring(0, index);
                    newString = newString.substring(index + 1);
                    try
                    {
                        iMins = Integer.parseInt(mins);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException("Invalid interval: " + pXSDString);
                    }

                }
                index = newString.indexOf('S');
                if (index != -1)
                {
                    secs = newString.substring(0, index);
                    // get the microsecs if any
                    index = secs.indexOf('.');
                    if (index != -1)
                    {
                        // The fraction is right-padded to six digits, e.g. 4.5 gives 500000
                        // microseconds.
                        if(secs.length() > index)
                        {
                            mSecs = secs.substring(index + 1, secs.length());
                            for(int i=mSecs.length(); i < 6; i++){mSecs = mSecs + "0";}
                        }
                        secs = secs.substring(0, index);
                    }
                    try
                    {
                        iSecs = Integer.parseInt(secs);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException("Invalid interval: " + pXSDString);
                    }
                }
            }
            // handle anomalous values of iDays, iHours, iMins, iSecs
            if (iSecs >= 60)
            {
                // Overflow carries upward: PT90M gives 1 hour 30 minutes and PT25H gives 1 day 1
                // hour; days are not limited.
                iMins += (iSecs / 60);
                iSecs %= 60;
            }
            if (iMins >= 60)
            {
                iHours += (iMins / 60);
                iMins %= 60;
            }
            if (iHours >= 24)
            {
                iDays += (iHours / 24);
                iHours %= 24;
            }
            // get the strings based on above if values are anomalous
            DecimalFormat decFormat = new DecimalFormat("00000000");
            // Days are zero-padded to eight digits and the rest to two, so P1DT2H3M4.5S gives
            // 00000001020304.500000:000.
            days = decFormat.format(iDays);
            decFormat = new DecimalFormat("00");
            hours = decFormat.format(iHours);
            mins = decFormat.format(iMins);
            secs = decFormat.format(iSecs);                        
            ret = days + hours + mins + secs + "." + mSecs + ":000";
        }
        else
        {
            // Convert to CIM datetime format - handles Date, Datetime, Time
            String newString = pXSDString;
            // Asterisks mark fields the type does not supply: a Date keeps time and microseconds
            // as asterisks and a Time keeps the date; the offset defaults to +000.
            String date = "********";
            String time = "******";
            String mSec = "******";
            String utcSign = "+";
            String utc = "000";
            if (pPropType.equalsIgnoreCase("Datetime") || pPropType.equalsIgnoreCase("Date"))
            {
                try
                {
                    // Fixed positions of yyyy-mm-dd, e.g. 2010-05-04 gives 20100504. Any time part
                    // from the T on is kept for the next step, which a Date type skips.
                    date = newString.substring(0, 4) + newString.substring(5, 7) + newString.substring(8, 10);
                    int index = newString.indexOf('T');
                    if (index != -1)
                    {
                        newString = newString.substring(index);
                    }
                }
                catch (Throwable th)
                {
                    throw new IllegalArgumentException("Invalid Date: " + pXSDString);
                }
            }
            if (pPropType.equalsIgnoreCase("Datetime") || pPropType.equalsIgnoreCase("Time"))
            {
                // The 'T' left by the date step is skipped; a Time value starts at hh.
                if (newString.startsWith("T"))
                    newString = newString.substring(1);
                // Fixed positions of hh:mm:ss, e.g. 10:20:30 gives 102030; the text after the
                // seconds is left for the fraction and offset.
                time = newString.substring(0, 2) + newString.substring(3, 5) + newString.substring(6, 8);
                newString = newString.substring(8);
                if (newString.startsWith("."))
                {
                    // The fraction runs up to the first offset marker found, trying Z, then +,
                    // then -; e.g. .5+01:30 gives fraction 5, padded to 500000, leaving +01:30.
                    int endIndex = newString.length();
                    if (newString.indexOf('Z') != -1)
                    {
                        endIndex = newString.indexOf('Z');
                    } else
                    if (newString.indexOf('+') != -1)
                    {
                        endIndex = newString.indexOf('+');
                    }
                    else
                    if (newString.indexOf('-') != -1)
                    {
                        endIndex = newString.indexOf('-');
                    }
                    mSec = newString.substring(1, endIndex);
                    for(int i=mSec.length(); i < 6; i++){mSec = mSec + "0";}
                    newString = newString.substring(endIndex);
                }
                else
                {
                    mSec = "000000";
                }
                // A numeric offset becomes minutes: +01:30 gives 90, written +090. A Z or no
                // offset leaves +000.
                if (newString.startsWith("+") || newString.startsWith("-"))
                {
                    utcSign = newString.substring(0, 1);
                    String hours = newString.substring(1, 3);
                    String mins = newString.substring(4, 6);
                    try
                    {
                        int h = Integer.parseInt(hours);
                        int m = Integer.parseInt(mins);
                        int newMins = (h * 60 + m);
                        DecimalFormat decFormat = new DecimalFormat("000");
                        utc = decFormat.format(newMins);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException("Invalid UTC: " + pXSDString);
                    }
                }
            }
            // Full example: 2010-05-04T10:20:30.5+01:30 as Datetime gives
            // 20100504102030.500000+090, and 2010-05-04 as Date gives 20100504******.******+000.
            ret = date + time + "." + mSec + utcSign + utc;
        }

        return ret;
    }

}
