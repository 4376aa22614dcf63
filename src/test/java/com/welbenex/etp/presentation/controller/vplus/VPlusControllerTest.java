package com.welbenex.etp.presentation.controller.vplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormProducer;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormReaderTest;

/**
 * Runs the VPLUS intrinsics on the forms file of VFormReaderTest (form MAIN: CUSTNAME at 0, 10 long,
 * initial value ACME; AMOUNT at 10, 8 long), found on the class path under a lower-case name.
 */
class VPlusControllerTest
{
    @Test
    void programShowsTheHeadFormAndReadsItsFields() throws Exception
    {
        Path dir = Paths.get(VPlusControllerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path file = dir.resolve("vplusdemo");
        Files.write(file, VFormReaderTest.formsFile(VFormReaderTest.kRecord(), VFormReaderTest.lRecord(),
                VFormReaderTest.mRecord(), VFormReaderTest.nRecord()));
        try
        {
            Presenter presenter = new Presenter();
            VPlusController vplus = new VPlusController(presenter, "vplusdemo");
            vplus.openForm(0, false);
            assertEquals(0, vplus.getCurrentErrorCode());
            String info = vplus.getFileInfo(1, 38, "");
            assertEquals(1, info.charAt(4) << 8 | info.charAt(5));
            assertEquals("MAIN            ", info.substring(12, 28));

            vplus.getNextForm(vplus.getNextFormName().trim(), 0, 0, false);
            assertEquals(0, vplus.getCurrentErrorCode());
            vplus.initializeForm();
            vplus.showForm(false, false, false, false, false, true);
            assertEquals("MAIN", presenter.shown.name);
            assertEquals(Map.of("CUSTNAME", "ACME      ", "AMOUNT", "        "), presenter.shown.values);

            vplus.setBuffer(false, "JOHN SMITH00001234");
            assertEquals("JOHN SMITH00001234", vplus.getBuffer(false));
            vplus.showForm(false, false, false, false, false, true);
            assertEquals("00001234", presenter.shown.values.get("AMOUNT"));

            presenter.request.put("AMOUNT", "42");
            presenter.request.put("DFH_PF3", "F3");
            assertTrue(vplus.readFields(false, 0, 0, 0));
            assertEquals(3, vplus.getLastKey());
            assertEquals("JOHN SMITH42", vplus.getBuffer(true));

            vplus.getNextForm("NOFORM", 0, 0, false);
            assertEquals(100, vplus.getCurrentErrorCode());
            vplus.closeForm();
            assertEquals(0, vplus.getCurrentErrorCode());
        }
        finally
        {
            Files.delete(file);
        }
    }

    @Test
    void openingAMissingFormsFileGivesError50()
    {
        VPlusController vplus = new VPlusController(new Presenter(), "NOSUCH.PUB.SYS");
        vplus.openForm(0, false);
        assertEquals(50, vplus.getCurrentErrorCode());
        assertFalse(vplus.isOpen());
    }

    /** The form shown: its name and field values. */
    static class Shown implements Form
    {
        String name;
        Map<String, String> values = new LinkedHashMap<>();
    }

    /** Keeps the form shown last and answers readFields with the values in request. */
    static class Presenter implements FormPresenter, FormProducer
    {
        final Map<String, String> request = new LinkedHashMap<>();
        Shown shown;

        public FormProducer getFormProducer()
        {
            return this;
        }

        public void showForm(Form form)
        {
            shown = (Shown) form;
        }

        public FormRequest getFormRequest()
        {
            return request::get;
        }

        public Form createForm(FormSetBundleInfo bundle, FormSetInfo formSet, FormInfo form)
        {
            Shown s = new Shown();
            s.name = form.getName();
            PropertyNodeList fields = form.getDocumentElement().getElementsByTagName("field");
            for (int i = 0; i < fields.getLength(); i++)
            {
                PropertyElementNode field = (PropertyElementNode) fields.item(i);
                s.values.put(field.getAttribute("name"), field.getAttribute("value"));
            }
            return s;
        }

        public FormSetBundleInfoProducer getFormSetBundleInfoProducer()
        {
            return new BasicFormSetBundleInfoProducer();
        }

        public void updatePostAction(String postAction)
        {
        }

        public Form getForm(FormSetInfo formSet, FormInfo form)
        {
            return null;
        }

        public Object[] mergeInfo(Object[] first, Object[] second)
        {
            return second;
        }

        public String mergeText(String text, String context)
        {
            return context + text;
        }
    }
}
