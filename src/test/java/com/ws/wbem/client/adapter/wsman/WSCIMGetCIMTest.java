/*
 * Feeds hand-built SOAP envelopes through WSCIMGetCIM and checks the CIM objects it returns:
 * instances with arrays, references, nil values and datetimes, enumeration responses, selector
 * sets, faults, Identify responses, method output, and XSD date and duration text. ENV opens an
 * envelope declaring every prefix the fragments use, body wraps content in a GetResponse, and
 * system wraps property elements in a CIM_ComputerSystem element whose namespace is the class's
 * resource URI.
 */
package com.ws.wbem.client.adapter.wsman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class WSCIMGetCIMTest
{
    /**
     * Resource URI prefix; appending a class name gives the namespace of that class's elements,
     * which is also read back as the XML schema name.
     */
    static final String CIM = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/";
    static final String ENV = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
        + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
        + " xmlns:wsman=\"http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd\""
        + " xmlns:wsen=\"http://schemas.xmlsoap.org/ws/2004/09/enumeration\""
        + " xmlns:cim=\"http://schemas.dmtf.org/wbem/wscim/1/common\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
    /**
     * Inner content of an endpoint reference to CIM_Person whose only selector is Id 7; each test
     * chooses the wrapping element.
     */
    static final String PERSON_REF = "<wsa:Address>http://h/wsman</wsa:Address><wsa:ReferenceParameters>"
        + "<wsman:ResourceURI>" + CIM + "CIM_Person</wsman:ResourceURI><wsman:SelectorSet>"
        + "<wsman:Selector Name=\"Id\">7</wsman:Selector></wsman:SelectorSet></wsa:ReferenceParameters>";
    /**
     * A fault whose Detail carries a CIM_Error with CIMStatusCode 6, the value every reader must
     * surface as the exception ID.
     */
    static final String FAULT = ENV + "<s:Header><wsa:Action>http://schemas.xmlsoap.org/ws/2004/08/addressing/fault"
        + "</wsa:Action></s:Header><s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode>"
        + "<s:Value>wsman:InvalidSelectors</s:Value></s:Subcode></s:Code><s:Reason><s:Text>Bad selectors</s:Text>"
        + "</s:Reason><s:Detail><e:CIM_Error xmlns:e=\"" + CIM + "CIM_Error\"><e:CIMStatusCode>6</e:CIMStatusCode>"
        + "<e:Message>Not found</e:Message></e:CIM_Error></s:Detail></s:Fault></s:Body></s:Envelope>";

    /**
     * Namespace-aware, like the parse in WSManagementListenerHandler.
     */
    static Document parse(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static String body(String content)
    {
        return ENV + "<s:Header><wsa:Action>http://schemas.xmlsoap.org/ws/2004/09/transfer/GetResponse</wsa:Action>"
            + "</s:Header><s:Body>" + content + "</s:Body></s:Envelope>";
    }

    static String system(String props)
    {
        return "<p:CIM_ComputerSystem xmlns:p=\"" + CIM + "CIM_ComputerSystem\">" + props + "</p:CIM_ComputerSystem>";
    }

    @Test
    public void getResponseBecomesInstance() throws Exception
    {
        Document doc = parse(body(system("<p:Name>host1</p:Name><p:Roles>a</p:Roles><p:Roles>b</p:Roles>"
            + "<p:Roles>c</p:Roles><p:Owner>" + PERSON_REF + "</p:Owner>"
            + "<p:InstallDate><cim:Datetime>2020-01-02T03:04:15.5+01:30</cim:Datetime></p:InstallDate>"
            + "<p:Description xsi:nil=\"true\"/><p:Boot><cim:Time>03:04:05Z</cim:Time></p:Boot>")));
        // Only the namespace root/cimv2 of this path shows up in the instance's object path, as
        // the assertions check.
        CIMObjectPath ns = new CIMObjectPath("http", "h", "5985", "root/cimv2", "x", null);

        CIMInstance inst = WSCIMGetCIM.getCIMInstance(doc.getDocumentElement(), ns);

        assertEquals("CIM_ComputerSystem", inst.getClassName());
        assertEquals("root/cimv2", inst.getObjectPath().getNamespace());
        assertEquals(CIM + "CIM_ComputerSystem", inst.getObjectPath().getXmlSchemaName());
        assertEquals("host1", inst.getPropertyValue("Name"));
        assertSame(CIMDataType.STRING_ARRAY_T, inst.getProperty("Roles").getDataType());
        // Three repeated Roles elements merge into one string array in document order.
        assertArrayEquals(new String[] {"a", "b", "c"}, (Object[]) inst.getPropertyValue("Roles"));
        CIMObjectPath owner = (CIMObjectPath) inst.getPropertyValue("Owner");
        assertEquals("CIM_Person", inst.getProperty("Owner").getDataType().getRefClassName());
        // The Owner endpoint reference becomes a reference whose class comes from the resource URI
        // tail and whose key is the Id selector.
        assertEquals("7", owner.getKeys()[0].getValue());
        assertSame(CIMDataType.DATETIME_T, inst.getProperty("InstallDate").getDataType());
        // Offset +01:30 is 90 minutes, written +090, and the .5 second fraction becomes 500000
        // microseconds.
        assertEquals("20200102030415.500000+090",
            ((CIMDateTime) inst.getPropertyValue("InstallDate")).getDateTimeString());
        // xsi:nil yields a null value.
        assertNull(inst.getPropertyValue("Description"));
        // A time with no date leaves the date digits as asterisks, and Z gives offset +000.
        assertEquals("********030405.000000+000", ((CIMDateTime) inst.getPropertyValue("Boot")).getDateTimeString());

        try
        {
            // An empty Body holds no instance to read, so the reader throws a WBEMException with
            // ID 1.
            WSCIMGetCIM.getCIMInstance(parse(body("")).getDocumentElement(), ns);
            fail("an empty Body was read as an instance");
        }
        catch (WBEMException e)
        {
            assertEquals(1, e.getID());
            assertEquals("XML Parsing error: Invalid URI", e.getMessage());
        }
    }

    @Test
    public void repeatedDatetimesKeepDocumentOrder() throws Exception
    {
        Document doc = parse(body(system("<p:D><cim:Date>2020-01-01</cim:Date></p:D>"
            + "<p:D><cim:Date>2020-01-02</cim:Date></p:D><p:D><cim:Date>2020-01-03</cim:Date></p:D>"
            + "<p:E><cim:Date>bad</cim:Date></p:E><p:E><cim:Date>2020-01-02</cim:Date></p:E>"
            + "<p:F><cim:Date>2020-01-01</cim:Date></p:F><p:F xsi:nil=\"true\"/>")));

        CIMInstance inst = WSCIMGetCIM.getCIMInstance(doc.getDocumentElement(), null);

        // Three D elements, each a cim:Date, keep document order in one datetime array; a date
        // alone stars out the time and fraction.
        assertSame(CIMDataType.DATETIME_ARRAY_T, inst.getProperty("D").getDataType());
        Object[] dates = (Object[]) inst.getPropertyValue("D");
        assertEquals(3, dates.length);
        for (int i = 0; i < 3; i++)
        {
            assertEquals("2020010" + (i + 1) + "******.******+000", ((CIMDateTime) dates[i]).getDateTimeString());
        }
        // One unparseable value, here bad, turns the whole E property into strings, keeping the
        // raw text of each element.
        assertSame(CIMDataType.STRING_ARRAY_T, inst.getProperty("E").getDataType());
        assertArrayEquals(new String[] {"bad", "2020-01-02"}, (Object[]) inst.getPropertyValue("E"));
        assertSame(CIMDataType.DATETIME_ARRAY_T, inst.getProperty("F").getDataType());
        // A nil entry in a datetime array stays as a null element at its position.
        assertNull(((Object[]) inst.getPropertyValue("F"))[1]);
    }

    @Test
    public void pullResponseGivesInstancesPathsAndContext() throws Exception
    {
        // The first item pairs an instance with an EPR; the whitespace text nodes around its Name
        // must not count as properties.
        String items = "<wsman:Item>\n  " + system("\n   <p:Name>a</p:Name>\n  ") + "<wsa:EndpointReference>" + PERSON_REF
            + "</wsa:EndpointReference></wsman:Item>" + system("<p:Name>b</p:Name>");
        Document doc = parse(body("<wsen:PullResponse><wsen:EnumerationContext>ctx-1</wsen:EnumerationContext>"
            + "<wsen:Items>" + items + "</wsen:Items><wsen:EndOfSequence/></wsen:PullResponse>"));
        ArrayList<CIMInstance> instances = new ArrayList<CIMInstance>();

        // getCIMInstances fills the list and returns the enumeration context text.
        assertEquals("ctx-1", WSCIMGetCIM.getCIMInstances(doc, null, instances));
        assertEquals(2, instances.size());
        // The class name of an Item comes from its EPR, CIM_Person, while the properties come from
        // the instance element.
        assertEquals("CIM_Person", instances.get(0).getClassName());
        assertEquals("a", instances.get(0).getPropertyValue("Name"));
        assertEquals(1, instances.get(0).getProperties().length);
        // An instance outside an Item keeps its own element's class.
        assertEquals("CIM_ComputerSystem", instances.get(1).getClassName());
        assertEquals("b", instances.get(1).getPropertyValue("Name"));
        assertEquals("ctx-1", WSCIMGetCIM.getEnumerationContext(doc));
        assertTrue(WSCIMGetCIM.isEndOfSequence(doc));

        Document eprs = parse(body("<wsen:EnumerateResponse><wsen:EnumerationContext></wsen:EnumerationContext>"
            + "<wsen:Items><wsa:EndpointReference>" + PERSON_REF + "</wsa:EndpointReference><wsa:EndpointReference>"
            + PERSON_REF.replace(">7<", ">8<") + "</wsa:EndpointReference></wsen:Items></wsen:EnumerateResponse>"));
        ArrayList<CIMObjectPath> paths = new ArrayList<CIMObjectPath>();
        // An empty EnumerationContext element gives null, and each EPR in Items becomes one path.
        assertNull(WSCIMGetCIM.getCIMObjectPaths(eprs, null, paths));
        assertEquals(2, paths.size());
        assertEquals("8", paths.get(1).getKeys()[0].getValue());
        // No EndOfSequence element means false.
        assertEquals(false, WSCIMGetCIM.isEndOfSequence(eprs));
    }

    @Test
    public void selectorSetBecomesObjectPath() throws Exception
    {
        // The header selector set holds a namespace selector, an EPR-valued key, a text key and an
        // empty one.
        Document doc = parse(ENV + "<s:Header><wsman:ResourceURI>" + CIM + "CIM_Dependency</wsman:ResourceURI>"
            + "<wsman:SelectorSet><wsman:Selector Name=\"__cimnamespace\">root/interop</wsman:Selector>"
            + "<wsman:Selector Name=\"Antecedent\">\n <wsa:EndpointReference>" + PERSON_REF
            + "</wsa:EndpointReference>\n</wsman:Selector><wsman:Selector Name=\"Tag\">t1</wsman:Selector>"
            + "<wsman:Selector Name=\"Empty\"/></wsman:SelectorSet></s:Header><s:Body/></s:Envelope>");
        CIMObjectPath base = new CIMObjectPath("https", "h", "5986", "root/cimv2", "x", null);

        // The base path supplies the host; the resource URI gives the class and the schema name.
        CIMObjectPath op = WSCIMGetCIM.getCIMObjectPath(base, doc);

        assertEquals("CIM_Dependency", op.getObjectName());
        assertEquals(CIM + "CIM_Dependency", op.getXmlSchemaName());
        // __cimnamespace sets the namespace instead of becoming a key, which is why three keys
        // remain.
        assertEquals("root/interop", op.getNamespace());
        assertEquals("h", op.getHost());
        CIMProperty<?>[] keys = op.getKeys();
        assertEquals(3, keys.length);
        assertEquals("Antecedent", keys[0].getName());
        assertEquals("CIM_Person", keys[0].getDataType().getRefClassName());
        // The nested reference, which has no namespace selector, takes root/cimv2 from the base
        // path rather than the outer root/interop.
        assertEquals("root/cimv2", ((CIMObjectPath) keys[0].getValue()).getNamespace());
        assertEquals("t1", keys[1].getValue());
        // A selector with no text reads as the empty string, not null.
        assertEquals("", keys[2].getValue());
    }

    @Test
    public void faultBecomesException() throws Exception
    {
        Document doc = parse(FAULT);

        WBEMException e = WSCIMGetCIM.getException(doc);

        assertEquals(6, e.getID());
        // The message joins the Code Value, the Subcode Value in brackets and the Reason Text, as
        // Value[Subcode] Text.
        assertEquals("s:Sender[wsman:InvalidSelectors] Bad selectors", e.getMessage());
        // The CIM_Error in Detail becomes the exception's CIM error instance.
        assertEquals("CIM_Error", e.getCIMErrors()[0].getClassName());
    }

    @Test
    public void everyReaderPassesFaultStatusOn() throws Exception
    {
        Document doc = parse(FAULT);
        // Readers 0 to 5 each get the same fault document; each must throw rather than return,
        // carrying status 6 and one CIM error.
        for (int reader = 0; reader < 6; reader++)
        {
            try
            {
                switch (reader)
                {
                    case 0: WSCIMGetCIM.getCIMInstance(doc.getDocumentElement(), null); break;
                    case 1: WSCIMGetCIM.getCIMInstances(doc, null, new ArrayList<CIMInstance>()); break;
                    case 2: WSCIMGetCIM.getCIMObjectPaths(doc, null, new ArrayList<CIMObjectPath>()); break;
                    case 3: WSCIMGetCIM.getIdentifyInstance(doc.getDocumentElement(), null); break;
                    case 4: WSCIMGetCIM.getEnumerationContext(doc); break;
                    default: WSCIMGetCIM.getMethodResponse(doc, "StartService", new CIMArgument<?>[1]);
                }
                fail("reader " + reader + " read a fault");
            }
            catch (WBEMException e)
            {
                assertEquals("reader " + reader, 6, e.getID());
                assertEquals("reader " + reader, 1, e.getCIMErrors().length);
            }
        }
    }

    @Test
    public void identifyResponseBecomesInstance() throws Exception
    {
        String id = "<wsmid:IdentifyResponse xmlns:wsmid=\"http://schemas.dmtf.org/wbem/wsman/identity/1/wsmanidentity.xsd\">";
        Document doc = parse(body(id + "<wsmid:ProductVendor>Acme</wsmid:ProductVendor><wsmid:SecurityProfiles/>"
            + "</wsmid:IdentifyResponse>"));

        CIMInstance inst = WSCIMGetCIM.getIdentifyInstance(doc.getDocumentElement(), null);

        assertEquals("WSMAN_Identify", inst.getClassName());
        // Text values come back as one-element string arrays, e.g. {Acme}, while an empty element
        // like SecurityProfiles gives the empty string.
        assertArrayEquals(new String[] {"Acme"}, (Object[]) inst.getPropertyValue("ProductVendor"));
        assertEquals("", inst.getPropertyValue("SecurityProfiles"));
        try
        {
            // An IdentifyResponse with no child elements is rejected with the message Invalid
            // Identify response.
            WSCIMGetCIM.getIdentifyInstance(parse(body(id + "</wsmid:IdentifyResponse>")).getDocumentElement(), null);
            fail("an empty Identify response was read");
        }
        catch (WBEMException e)
        {
            assertEquals("Invalid Identify response", e.getMessage());
        }
    }

    @Test
    public void methodResponseGivesReturnValueAndOutArguments() throws Exception
    {
        // Each n:Err wraps a CIM_Error Message; the format fills in m1, m2 and m3.
        String error = "<n:Err><e:Message>m%d</e:Message></n:Err>";
        Document doc = parse(body("<n:StartService_OUTPUT xmlns:n=\"" + CIM + "CIM_Service\" xmlns:e=\"" + CIM
            + "CIM_Error\"><n:Job>" + PERSON_REF + "</n:Job><n:Note> hi </n:Note><n:Tags>a</n:Tags><n:Tags>b</n:Tags>"
            + "<n:Tags>c</n:Tags>" + String.format(error + error + error, 1, 2, 3)
            + "<n:ReturnValue>0</n:ReturnValue></n:StartService_OUTPUT>"));
        // Five slots: four are filled in document order and the fifth must stay null.
        CIMArgument<?>[] out = new CIMArgument<?>[5];

        // The ReturnValue text is returned, not stored in the out array.
        assertEquals("0", WSCIMGetCIM.getMethodResponse(doc, "StartService", out));

        assertEquals("CIM_Person", ((CIMObjectPath) out[0].getValue()).getObjectName());
        // The padding spaces around hi are trimmed away.
        assertEquals("hi", out[1].getValue());
        assertArrayEquals(new String[] {"a", "b", "c"}, (Object[]) out[2].getValue());
        // Three Err elements become one OBJECT_ARRAY_T argument of CIM_Error instances, the class
        // taken from their element namespace.
        assertSame(CIMDataType.OBJECT_ARRAY_T, out[3].getDataType());
        CIMInstance[] errors = (CIMInstance[]) out[3].getValue();
        assertEquals(3, errors.length);
        for (int i = 0; i < 3; i++)
        {
            assertEquals("CIM_Error", errors[i].getClassName());
            assertEquals("m" + (i + 1), errors[i].getPropertyValue("Message"));
        }
        assertNull(out[4]);

        // Pretty-printed variant: whitespace text between elements must not break the grouping of
        // the two Tags.
        doc = parse(body("<n:StartService_OUTPUT xmlns:n=\"" + CIM + "CIM_Service\" xmlns:e=\"" + CIM + "CIM_Error\">\n"
            + " <n:Tags>a</n:Tags>\n <n:Tags>b</n:Tags>\n <n:Err>\n  <e:Message>m1</e:Message>\n </n:Err>\n"
            + " <n:ReturnValue>0</n:ReturnValue>\n</n:StartService_OUTPUT>"));
        out = new CIMArgument<?>[3];
        assertEquals("0", WSCIMGetCIM.getMethodResponse(doc, "StartService", out));
        assertArrayEquals(new String[] {"a", "b"}, (Object[]) out[0].getValue());
        // A single Err gives one CIMInstance, not an array.
        assertEquals("m1", ((CIMInstance) out[1].getValue()).getPropertyValue("Message"));
        assertNull(out[2]);
    }

    @Test
    public void xsdTextBecomesDateTime()
    {
        // A date alone gives asterisks for the time and offset +000.
        assertEquals("20200102******.******+000", WSCIMGetCIM.getXSDDateTimeValue("2020-01-02").getDateTimeString());
        // An XSD duration becomes an interval: 1 day, 2 h, 3 m, 4 s give 00000001 days, then
        // 020304, and the colon-000 suffix marks an interval.
        assertEquals("00000001020304.000000:000", WSCIMGetCIM.getXSDDateTimeValue("P1DT2H3M4S").getDateTimeString());
        // Years and months leave no trace, and 25 hours carry into the days: 2 days plus 25 h
        // gives 3 days 1 h, while 4.5 s keeps its fraction as 500000 microseconds.
        assertEquals("00000003010004.500000:000", WSCIMGetCIM.getXSDDateTimeValue("P1Y2M2DT25H4.5S").getDateTimeString());
        // A bare year matches no form and gives null.
        assertNull(WSCIMGetCIM.getXSDDateTimeValue("2020"));
    }
}
