/*
 * Reads form set bundles as XML from the class path and from a file path given without its .xml
 * suffix, and checks how form sets and forms are found by name or index. A bundle built in memory
 * is printed as XML and read back from a file, and a form from another bundle is copied into it.
 * Missing or malformed documents have to surface as IOExceptions, and a YES attribute reads as
 * boolean true.
 */
package com.welbenex.etp.presentation.basic.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicFormSetBundleInfoProducerTest
{
    private final BasicFormSetBundleInfoProducer producer = new BasicFormSetBundleInfoProducer();

    /**
     * Scans the children of the fields element for the one whose name attribute matches, or gives
     * null.
     */
    private static PropertyElementNode field(FormInfo form, String name)
    {
        PropertyNodeList fields = form.getDocumentElement().getElementByTagName("fields").getChildNodes();
        for (int i = 0; i < fields.getLength(); i++)
        {
            PropertyElementNode field = (PropertyElementNode) fields.item(i);
            if (name.equals(field.getAttribute("name")))
            {
                return field;
            }
        }
        return null;
    }

    // the walk of HTMLFormProducer.mergeInfo: document -> formsetbundle/formsets/formset/forms[/form]
    private static PropertyNode walk(FormInfo form, int depth)
    {
        // Takes the first child at each step, so the wanted element must come first: in a created
        // form set, forms is printed before keywords even though keywords was appended earlier.
        PropertyNode node = form;
        for (int i = 0; i < depth; i++)
        {
            node = node.getChildNodes().item(0);
        }
        return node;
    }

    @Test
    void readsABundleFromTheClassPathAndFindsFormsAndFieldsByName() throws IOException
    {
        // A name without .xml is found here on the class path.
        FormSetBundleInfo bundle = producer.readFormSetBundleInfo("presentation/DEMOSET");
        assertEquals("DEMOSET", bundle.getName());
        // Form set names match regardless of case, and a null name gives the DEMOSET set.
        FormSetInfo set = bundle.getFormSetInfo("demoset");
        // The file spells the attribute tioapfx, so attribute names match regardless of case too.
        assertEquals("YES", set.getDocumentElement().getAttribute("TIOAPFX"));
        assertEquals("DEMOSET", bundle.getFormSetInfo(null).getName());
        assertNull(bundle.getFormSetInfo("OTHER"));

        FormInfo map = set.getFormInfo("CUSTMAP");
        assertEquals("CUSTMAP", map.getName());
        // Forms are indexed from 0 in document order, MENU then CUSTMAP; index 2 is past the end
        // and gives null.
        assertEquals("CUSTMAP", set.getFormInfo(1).getName());
        assertEquals("MENU", set.getFormInfo(0).getName());
        assertNull(set.getFormInfo(2));
        assertNull(set.getFormInfo("NOMAP"));

        // blank text and the comment are gone: fields holds only its three field elements
        assertEquals(3, map.getDocumentElement().getElementByTagName("fields").getChildNodes().getLength());
        assertEquals("(5,20)", field(map, "CUSTNO").getAttribute("pos"));
        // getIntAttribute parses the attribute, with 0 as the fallback.
        assertEquals(30, field(map, "CUSTNM").getIntAttribute("length", 0));
        assertEquals("forms", walk(map, 4).getNodeName());
    }

    @Test
    void createsABundleWhoseFormSetsAndFormsReadBackAlsoFromItsFile(@TempDir Path dir) throws IOException
    {
        FormSetBundleInfo bundle = producer.createFormSetBundleInfo("TEST");
        FormSetInfo set = bundle.createFormSetInfo("SET1");
        PropertyElementNode keywords = set.createElement("keywords");
        set.appendChild(keywords);
        FormInfo map = set.createFormInfo("MAP1");
        PropertyElementNode fields = map.createElement("FIELDS");
        PropertyElementNode field = map.createElement("field");
        // NAME set in upper case prints as name, and the FIELDS element prints as fields.
        field.setAttribute("NAME", "CUSTNO");
        field.setAttribute("length", "8");
        fields.appendChild(field);
        map.appendChild(fields);
        Object mapObject = new Object();
        map.setControllerSpecificObject(mapObject);

        // The form is found again through the bundle by a lower-case name, and it is the same
        // object that carries the controller object.
        assertSame(mapObject, bundle.getFormSetInfo("SET1").getFormInfo("map1").getControllerSpecificObject());
        assertEquals("forms", walk(map, 4).getNodeName());
        // Whitespace between tags is removed so the check does not depend on indentation; the
        // attributes print in a different order from the one they were set in.
        String xml = bundle.toString().replaceAll(">\\s+<", "><");
        assertTrue(xml.contains("<formsetbundle name=\"TEST\"><formsets><formset name=\"SET1\"><forms><form name=\"MAP1\">"
                + "<fields><field length=\"8\" name=\"CUSTNO\"/></fields></form></forms><keywords/></formset>"), xml);

        Path file = dir.resolve("TEST.xml");
        // Written as ISO-8859-1 and read back through the path without its suffix.
        Files.write(file, bundle.toString().getBytes(StandardCharsets.ISO_8859_1));
        FormSetBundleInfo reread = producer.readFormSetBundleInfo(dir.resolve("TEST").toString());
        assertEquals("TEST", reread.getName());
        FormInfo rereadMap = reread.getFormSetInfo("SET1").getFormInfo("MAP1");
        assertEquals("8", field(rereadMap, "CUSTNO").getAttribute("length"));

        // a form of another bundle copied into this one's forms, as mergeInfo does
        FormInfo other = producer.readFormSetBundleInfo("presentation/DEMOSET").getFormSetInfo("DEMOSET").getFormInfo("MENU");
        // copyNode makes MENU a node of this document before it is appended to forms, and it
        // becomes form 1 after MAP1.
        walk(rereadMap, 4).appendChild(rereadMap.copyNode(walk(other, 5)));
        assertEquals("MENU", reread.getFormSetInfo("SET1").getFormInfo(1).getName());
    }

    @Test
    void missingOrBrokenDocumentsAreIOExceptions(@TempDir Path dir) throws IOException
    {
        // A missing class-path resource is a FileNotFoundException, and an unclosed document also
        // ends as an IOException.
        assertThrows(FileNotFoundException.class, () -> producer.readFormSetBundleInfo("presentation/NOSUCH"));
        Files.writeString(dir.resolve("BROKEN.xml"), "<formsetbundle><formsets>");
        assertThrows(IOException.class, () -> producer.readFormSetBundleInfo(dir.resolve("BROKEN").toString()));
    }

    /** DEMOSET's formset says tioapfx="YES": a boolean true, as an attribute and as the attribute's node. */
    @Test
    void yesIsTrueForBooleanAttributesAndNodes() throws IOException
    {
        PropertyElementNode set = producer.readFormSetBundleInfo("presentation/DEMOSET").getFormSetInfo("DEMOSET").getDocumentElement();
        assertTrue(set.getBooleanAttribute("tioapfx", false));
        // Both the attribute and its node read YES as true, so the false default is not used.
        assertTrue(set.getAttributeNode("tioapfx").getBooleanNodeValue(false));
    }
}
