/*
 * Builds CIM objects in code and checks the DOM elements WSCIMGetXML writes for them: instance
 * bodies, property fragments, endpoint references and method arguments, plus a round trip of an
 * EPR back through WSCIMGetCIM. Assertions compare flattened name=text strings from the children
 * helper against expected layouts.
 */
package com.ws.wbem.client.adapter.wsman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WSCIMGetXMLTest
{
    static final String CIM = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/";
    static final String TO = "http://h:5985/wsman";
    /**
     * A reference with only a namespace and an Id key of 7, so as a path string it prints with no
     * host part.
     */
    static final CIMObjectPath PERSON = new CIMObjectPath(null, null, null, "root/cimv2", "CIM_Person",
        new CIMProperty<?>[] {new CIMProperty<String>("Id", CIMDataType.STRING_T, "7")});

    /**
     * Namespace-aware so the root's namespace URI can be checked.
     */
    static Document newDocument() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    /** The names and texts of the element's children, as "name=text|name=text". */
    static String children(Node element)
    {
        StringBuilder buf = new StringBuilder();
        // getTextContent concatenates all descendant text, so an EPR child reads as its address,
        // resource URI, namespace and key run together.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            buf.append(buf.length() > 0 ? "|" : "").append(n.getNodeName()).append('=').append(n.getTextContent());
        }
        return buf.toString();
    }

    static CIMInstance system(String className)
    {
        // Four properties cover a scalar string, a string array with a null entry, a reference and
        // an absolute datetime.
        return new CIMInstance(new CIMObjectPath(null, null, null, "root/cimv2", className, null), new CIMProperty<?>[] {
            new CIMProperty<String>("Name", CIMDataType.STRING_T, "h1"),
            new CIMProperty<String[]>("Roles", CIMDataType.STRING_ARRAY_T, new String[] {"a", null}),
            new CIMProperty<CIMObjectPath>("Owner", new CIMDataType("CIM_Person"), PERSON),
            new CIMProperty<Object>("Installed", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute("20200102030415.500000+090"))});
    }

    @Test
    public void instanceBecomesXml() throws Exception
    {
        Document doc = newDocument();

        Element root = WSCIMGetXML.getCIMInstance(doc, system("CIM_ComputerSystem"), TO, CIM + "CIM_ComputerSystem");

        // The element gets prefix i, bound to the passed resource URI through an xmlns:i
        // attribute.
        assertEquals("i:CIM_ComputerSystem", root.getNodeName());
        assertEquals(CIM + "CIM_ComputerSystem", root.getNamespaceURI());
        assertEquals(CIM + "CIM_ComputerSystem", root.getAttribute("xmlns:i"));
        // Roles writes one element per entry, the null one empty; Owner becomes an EPR addressed
        // to TO; the datetime is written back as XSD text, +090 turning into +01:30.
        assertEquals("i:Name=h1|i:Roles=a|i:Roles=|i:Owner=" + TO + CIM + "CIM_Personroot/cimv27"
            + "|i:Installed=2020-01-02T03:04:15.5+01:30", children(root));
        // Child 2 is the null Roles entry, marked xsi:nil true.
        Element nil = (Element) root.getChildNodes().item(2);
        assertEquals("true", nil.getAttribute("xsi:nil"));
        assertEquals("wsa:Address=" + TO + "|wsa:ReferenceParameters=" + CIM + "CIM_Personroot/cimv27",
            children(root.getChildNodes().item(3)));
        // The datetime sits in a Datetime child under the instance prefix.
        assertEquals("i:Datetime", root.getLastChild().getFirstChild().getNodeName());

        Element parent = doc.createElement("n:Args");
        HashMap<String, String> added = new HashMap<String, String>();
        // An embedded instance given as an OBJECT_T value goes under n:Sys, its own properties
        // under a new prefix n1, recorded in added with the class's resource URI.
        WSCIMGetXML.getValuedElement(doc, "Sys", CIMDataType.OBJECT_T, system("CIM_Other"), "n", TO, null, parent, added);
        Element embedded = (Element) parent.getFirstChild();
        assertEquals("n:Sys", embedded.getNodeName());
        assertEquals("n1:Name", embedded.getFirstChild().getNodeName());
        assertEquals(CIM + "CIM_Other", added.get("n1"));

        // A reference with host, port and a nested reference key, to show how paths print inside
        // arrays.
        CIMObjectPath boss = new CIMObjectPath("http", "h", "5988", "root/cimv2", "CIM_Person", new CIMProperty<?>[] {
            new CIMProperty<String>("Id", CIMDataType.STRING_T, "8"),
            new CIMProperty<CIMObjectPath>("Boss", new CIMDataType("CIM_Person"), PERSON)});
        CIMInstance person = new CIMInstance(new CIMObjectPath("CIM_Person"), new CIMProperty<?>[] {
            new CIMProperty<String>("Id", CIMDataType.STRING_T, "7"),
            new CIMProperty<String[]>("Tags", CIMDataType.STRING_ARRAY_T, new String[] {"a", null}),
            new CIMProperty<String>("Nick", CIMDataType.STRING_T, null)});
        CIMInstance disk = new CIMInstance(new CIMObjectPath("CIM_DiskDrive"), new CIMProperty<?>[] {
            new CIMProperty<CIMObjectPath[]>("Users", new CIMDataType("CIM_Person", 2), new CIMObjectPath[] {PERSON, boss}),
            new CIMProperty<CIMInstance>("Owner", CIMDataType.OBJECT_T, person)});
        // Inside this instance the reference array is written as object path strings and the
        // embedded instance as MOF text: quotes in the nested Boss key are escaped, null values
        // print as NULL, and host and port give a //h:5988 prefix.
        assertEquals("i:Users=root/cimv2:CIM_Person.Id=\"7\""
            + "|i:Users=//h:5988/root/cimv2:CIM_Person.Id=\"8\",Boss=\"root/cimv2:CIM_Person.Id=\\\"7\\\"\""
            + "|i:Owner=instance of CIM_Person {\nId = \"7\";\nTags = {\"a\", NULL};\nNick = NULL;\n};",
            children(WSCIMGetXML.getCIMInstance(doc, disk, TO, CIM + "CIM_DiskDrive")));
    }

    @Test
    public void propertyNamesGiveFragment() throws Exception
    {
        // Naming properties switches the root to wsman:XmlFragment with unprefixed children in the
        // order the names are given, Installed first although it is the last property.
        Element root = WSCIMGetXML.getCIMInstance(newDocument(), system("CIM_ComputerSystem"),
            new String[] {"Installed", "Name", "Roles"}, TO, null, "i", null);

        assertEquals("wsman:XmlFragment", root.getNodeName());
        assertEquals("Installed=2020-01-02T03:04:15.5+01:30|Name=h1|Roles=a|Roles=", children(root));
    }

    @Test
    public void objectPathBecomesEndpointReference() throws Exception
    {
        CIMObjectPath op = new CIMObjectPath(null, null, null, "root/interop", "CIM_Dependency", new CIMProperty<?>[] {
            new CIMProperty<CIMObjectPath>("Antecedent", new CIMDataType("CIM_Person"), PERSON),
            new CIMProperty<Object>("When", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute("20200102******.******+000")),
            new CIMProperty<String>("Tag", CIMDataType.STRING_T, "t1")});

        Element epr = WSCIMGetXML.getEPRFromObjectPath(newDocument(), TO, null, op);

        assertEquals("wsa:EndpointReference", epr.getNodeName());
        Node rp = epr.getLastChild();
        assertEquals("wsa:Address=" + TO + "|wsa:ReferenceParameters=" + rp.getTextContent(), children(epr));
        Node selectorSet = rp.getLastChild();
        assertEquals("wsman:ResourceURI=" + CIM + "CIM_Dependency|wsman:SelectorSet=" + selectorSet.getTextContent(),
            children(rp));
        // Selectors run namespace first, then the keys in order; the nested reference uses the
        // anonymous role as its address instead of TO, and a date with no time is written as
        // 2020-01-02Z.
        assertEquals("wsman:Selector=root/interop|wsman:Selector=http://schemas.xmlsoap.org/ws/2004/08/addressing"
            + "/role/anonymous" + CIM + "CIM_Personroot/cimv27|wsman:Selector=2020-01-02Z|wsman:Selector=t1",
            children(selectorSet));
        // The date-only datetime is wrapped in wsman:Date.
        assertEquals("wsman:Date", selectorSet.getChildNodes().item(2).getFirstChild().getNodeName());

        // Reading the EPR back with no base path recovers namespace, class and keys, the nested Id
        // 7 included.
        CIMObjectPath back = WSCIMGetCIM.getCIMObjectPath(null, epr);
        assertEquals("root/interop", back.getNamespace());
        assertEquals("CIM_Dependency", back.getObjectName());
        assertEquals("7", ((CIMObjectPath) back.getKeys()[0].getValue()).getKeys()[0].getValue());
        assertEquals("t1", back.getKeys()[2].getValue());
    }

    @Test
    public void argumentsBecomeElements() throws Exception
    {
        Document doc = newDocument();
        Element root = doc.createElement("n:StartService_INPUT");
        // Nine arguments cover scalars, arrays, references, both datetime kinds and null values of
        // three types.
        CIMArgument<?>[] args = {
            new CIMArgument<String>("Mode", CIMDataType.STRING_T, "fast"),
            new CIMArgument<String[]>("Tags", CIMDataType.STRING_ARRAY_T, new String[] {"a", "b"}),
            new CIMArgument<CIMObjectPath>("Owner", new CIMDataType("CIM_Person"), PERSON),
            new CIMArgument<Object>("Wait", CIMDataType.DATETIME_T, new CIMDateTimeInterval("00000001020304.000000:000")),
            new CIMArgument<Object>("At", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute("20200102030405.000000+000")),
            new CIMArgument<CIMObjectPath[]>("Users", new CIMDataType("CIM_Person", 1), new CIMObjectPath[] {PERSON}),
            new CIMArgument<String[]>("None", CIMDataType.STRING_ARRAY_T, null),
            new CIMArgument<CIMObjectPath>("NoRef", new CIMDataType("CIM_Person"), null),
            new CIMArgument<String>("Empty", CIMDataType.STRING_T, null)};

        for (CIMArgument<?> arg : args)
        {
            // Each call appends one element per value to root, named with prefix n.
            WSCIMGetXML.setCIMArgument(doc, root, null, arg, TO, "n");
        }

        // The interval prints as the duration P1DT2H3M4S and the absolute time with offset +000
        // ends in Z; null arguments, array or not, leave empty elements.
        assertEquals("n:Mode=fast|n:Tags=a|n:Tags=b|n:Owner=" + TO + CIM + "CIM_Personroot/cimv27"
            + "|n:Wait=P1DT2H3M4S|n:At=2020-01-02T03:04:05.0Z|n:Users=" + TO + CIM + "CIM_Personroot/cimv27"
            + "|n:None=|n:NoRef=|n:Empty=", children(root));
        // Child 3, Owner, holds a full EPR whose address is TO.
        assertEquals("wsa:Address=" + TO + "|wsa:ReferenceParameters=" + CIM + "CIM_Personroot/cimv27",
            children(root.getChildNodes().item(3)));
        // Child 4, Wait, wraps its text in n:Interval.
        assertEquals("n:Interval", root.getChildNodes().item(4).getFirstChild().getNodeName());
        // The null string Empty has no child at all, not even an empty text node.
        assertNull(root.getLastChild().getFirstChild());
    }
}
