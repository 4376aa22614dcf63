/*
 * Runs VPlusController's forms-file calls in the order a program uses them: open the forms file,
 * get the next form, initialize it, show it, set and read the buffer, read fields from a request,
 * edit the fields, and close. The forms file is built from VFormReaderTest's records and written
 * as vplusdemo next to the test classes, and each test that writes it deletes it in finally. Some
 * tests give the controller a Presenter whose proxies record the form made and shown and answer
 * request parameters from a map. Others use HTMLFormPresenter with servlet requests and responses
 * made by servlet, writing pages into a StringWriter.
 */
package com.welbenex.etp.presentation.controller.vplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormProducer;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormReaderTest;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.presentation.html.HTMLFormRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Runs the VPLUS intrinsics on the forms file of VFormReaderTest (form MAIN: CUSTNAME at 0, 10 long,
 * initial value ACME; AMOUNT at 10, 8 long), found on the class path under a lower-case name.
 */
class VPlusControllerTest
{
    /** Writes the forms file where the class path finds it. */
    private static Path formsFile() throws Exception
    {
        return formsFile(VFormReaderTest.kRecord(), VFormReaderTest.lRecord());
    }

    private static Path formsFile(byte[] kRecord, byte[] lRecord) throws Exception
    {
        Path dir = Paths.get(VPlusControllerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Files.write with no options creates or truncates the file, so a file left by an earlier
        // run is replaced.
        return Files.write(dir.resolve("vplusdemo"), VFormReaderTest.formsFile(kRecord, lRecord,
                VFormReaderTest.mRecord(), VFormReaderTest.nRecord()));
    }

    @Test
    void programShowsTheHeadFormAndReadsItsFields() throws Exception
    {
        Path file = formsFile();
        try
        {
            Presenter presenter = new Presenter();
            VPlusController vplus = new VPlusController(presenter.presenter, "vplusdemo");
            // Error code 0 after a call means it succeeded; the later calls depend on the file
            // being open.
            vplus.openForm(0, false);
            assertEquals(0, vplus.getCurrentErrorCode());
            // The answer packs 16-bit words into characters. Characters 4 and 5 make a word of
            // value 1, and characters 12 to 27 hold the form name padded with spaces to 16.
            String info = vplus.getFileInfo(1, 38, "");
            assertEquals(1, info.charAt(4) << 8 | info.charAt(5));
            assertEquals("MAIN            ", info.substring(12, 28));

            // The next form name comes back padded, so it is trimmed before the form is asked for.
            vplus.getNextForm(vplus.getNextFormName().trim(), 0, 0, false);
            assertEquals(0, vplus.getCurrentErrorCode());
            vplus.initializeForm();
            vplus.showForm(false, false, false, false, false, true);
            assertEquals("MAIN", presenter.shown.name);
            // The values come from the form model the proxy recorded: CUSTNAME's initial ACME
            // padded to its 10 characters, and AMOUNT as 8 spaces.
            assertEquals(Map.of("CUSTNAME", "ACME      ", "AMOUNT", "        "), presenter.shown.values);

            // The buffer holds the fields end to end at their positions: 10 characters of CUSTNAME
            // from 0, then 8 of AMOUNT from 10, 18 in all.
            vplus.setBuffer(false, "JOHN SMITH00001234");
            assertEquals("JOHN SMITH00001234", vplus.getBuffer(false));
            vplus.showForm(false, false, false, false, false, true);
            // Showing the form again takes its values from the buffer just set.
            assertEquals("00001234", presenter.shown.values.get("AMOUNT"));

            // Only AMOUNT is in the request, and DFH_PF3 makes key 3 the last key.
            presenter.request.put("AMOUNT", "42");
            presenter.request.put("DFH_PF3", "F3");
            assertTrue(vplus.readFields(false, 0, 0, 0));
            assertEquals(3, vplus.getLastKey());
            // CUSTNAME keeps its buffer value and AMOUNT becomes 42 padded to 8; true removes the
            // trailing spaces, leaving JOHN SMITH42.
            assertEquals("JOHN SMITH42", vplus.getBuffer(true));

            // An unknown form name gives error 100, and the close after it still resets the code
            // to 0.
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
    void htmlPresenterShowsTheFormAndTheKeyAndValueComeBack() throws Exception
    {
        Path file = formsFile();
        try
        {
            StringWriter page = new StringWriter();
            HTMLFormPresenter presenter = new HTMLFormPresenter(
                    new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "servlet"), false);
            // isCommitted must be answered because a proxy method that returns a primitive throws
            // NullPointerException when the handler returns null.
            presenter.updateServletResponseObject(servlet(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(page), "isCommitted", false)));
            VPlusController vplus = new VPlusController(presenter, "vplusdemo");
            vplus.openForm(0, false);
            vplus.getNextForm(vplus.getNextFormName().trim(), 0, 0, false);
            vplus.initializeForm();
            vplus.showForm(false, false, false, false, false, true);
            presenter.flush();
            assertTrue(page.toString().contains("<input type=\"text\" id=\"CUSTNAME\" name=\"CUSTNAME\" "
                    + "class=\"line1 col11 defaultfg norm len10 attrb0x00\" value=\"ACME\" maxlength=\"10\">"), page.toString());

            // The key name arrives in lower case, f3, and still gives key 3. CUSTNAME is JOHN, and
            // AMOUNT is not sent.
            presenter.updateFormRequest(new HTMLFormRequest(servlet(HttpServletRequest.class, Map.of("getParameterMap",
                    Map.of("CUSTNAME", new String[] { "JOHN" }, "DFH_PF3", new String[] { "f3" })))));
            assertTrue(vplus.readFields(false, 0, 0, 0));
            assertEquals(3, vplus.getLastKey());
            // AMOUNT stays blank, so only JOHN is left once trailing spaces are removed.
            assertEquals("JOHN", vplus.getBuffer(true));
        }
        finally
        {
            Files.delete(file);
        }
    }

    /**
     * The forms file with window line 5 (4 counted from 0), CUSTNAME of type DIG and AMOUNT of type NUM2:
     * the window shows the first field's message there, and a correction clears the errors and the window.
     */
    @Test
    void fieldEditsJudgeTheFieldsAsTheyAreNow() throws Exception
    {
        byte[] k = VFormReaderTest.kRecord();
        k[33] = 4;
        byte[] l = VFormReaderTest.lRecord();
        l[70 + 16] = 4;
        l[70 + 22 + 16] = 6;
        l[70 + 22 + 17] = 2;
        Path file = formsFile(k, l);
        try
        {
            HTMLFormPresenter presenter = new HTMLFormPresenter(
                    new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "servlet"), false);
            VPlusController vplus = new VPlusController(presenter, "vplusdemo");
            vplus.openForm(0, false);
            vplus.getNextForm(vplus.getNextFormName().trim(), 0, 0, false);
            vplus.initializeForm();
            // On the first pass ACME is not digits and 1.234 has three decimals, so both fields
            // are marked. On the second pass 42 and 12.50 pass, and the marks and the message go
            // away.
            String errors = editAndShow(presenter, vplus, "ACME", "1.234");
            String corrected = editAndShow(presenter, vplus, "42", "12.50");
            assertTrue(errors.contains("class=\"line1 col11 defaultfg brt len10"), errors);
            assertTrue(errors.contains("class=\"line2 col11 defaultfg brt len8"), errors);
            String digits = "The field can only contain digits";
            assertTrue(errors.contains("class=\"line5 col1 defaultfg norm len" + digits.length() + " attrb0x30\">" + digits), errors);
            assertFalse(corrected.contains(" brt "), corrected);
            assertFalse(corrected.contains(digits), corrected);
            // Spaces are removed so the check does not depend on padding: 42 and 12.50 give
            // 4212.50.
            assertEquals("4212.50", vplus.getBuffer(true).replace(" ", ""));
        }
        finally
        {
            Files.delete(file);
        }
    }

    /** Enter with the values typed, then VREADFIELDS, VFIELDEDITS and VSHOWFORM: @return the page shown */
    private static String editAndShow(HTMLFormPresenter presenter, VPlusController vplus, String custname, String amount) throws Exception
    {
        // DFH_ENTER with an empty value is enough to give the Enter key.
        presenter.updateFormRequest(new HTMLFormRequest(servlet(HttpServletRequest.class, Map.of("getParameterMap",
                Map.of("CUSTNAME", new String[] { custname }, "AMOUNT", new String[] { amount }, "DFH_ENTER", new String[] { "" })))));
        assertTrue(vplus.readFields(false, 0, 0, 0));
        vplus.editForm();
        // Each call gets a new writer, so the returned page holds only this show.
        StringWriter page = new StringWriter();
        presenter.updateServletResponseObject(servlet(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(page), "isCommitted", false)));
        vplus.showForm(false, false, false, false, false, true);
        presenter.flush();
        return page.toString();
    }

    /**
     * RETURN IMMEDIATE: the servlet flushes the presenter again within the same response, and the second page
     * replaces the first. The response commits, as a servlet container's does, when its writer is flushed or
     * its buffer (8 KB) is full; the page here is larger than that.
     */
    @Test
    void aSecondFlushInTheSameResponseReplacesThePage() throws Exception
    {
        // sent stands for the client's output, committed for the response state, and bufferSize
        // for the size the presenter may set. One-element arrays let the lambdas and the anonymous
        // writer change these values.
        StringWriter sent = new StringWriter();
        boolean[] committed = { false };
        int[] bufferSize = { 8192 };
        PrintWriter writer = new PrintWriter(sent)
        {
            @Override
            public void write(String text, int offset, int length)
            {
                super.write(text, offset, length);
                // Commits as soon as sent holds more than bufferSize characters.
                committed[0] |= sent.getBuffer().length() > bufferSize[0];
            }

            @Override
            public void flush()
            {
                super.flush();
                committed[0] = true;
            }
        };
        // Only resetBuffer empties sent, so the first page can leave it only through that call;
        // any method not listed answers null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> switch (method.getName())
                {
                    case "getWriter" -> writer;
                    case "isCommitted" -> committed[0];
                    case "setBufferSize" -> { bufferSize[0] = (Integer) args[0]; yield null; }
                    case "resetBuffer" -> { sent.getBuffer().setLength(0); yield null; }
                    default -> null;
                });
        HTMLFormPresenter presenter = new HTMLFormPresenter(new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "servlet"), false);
        presenter.updateServletResponseObject(response);
        for (String name : new String[] { "FIRST", "SECOND" })
        {
            presenter.show((Form) Proxy.newProxyInstance(Form.class.getClassLoader(), new Class<?>[] { Form.class }, (proxy, method, args) -> switch (method.getName())
            {
                case "getName" -> name;
                case "getLines" -> 24;
                case "getColumns" -> 80;
                // Each page is over 10000 characters, more than the 8192 default, so the response
                // is committed while the first page is still being written, before flush.
                case "write" -> { ((java.io.Writer) args[0]).write("<p>" + name + "</p>" + " ".repeat(10000)); yield null; }
                default -> null;
            }));
            presenter.flush();
        }
        String page = sent.toString();
        assertFalse(page.contains("FIRST"), page);
        assertTrue(page.contains("<p>SECOND</p>"));
        // The two positions are equal only when the page has at most one <html>, so the second
        // flush did not append a second document.
        assertEquals(page.indexOf("<html>"), page.lastIndexOf("<html>"));
    }

    /** A servlet request or response that gives the answers named by method, null to any other call. */
    static <T> T servlet(Class<T> type, Map<String, Object> answers)
    {
        // Every call to a method named in answers gets that value, whatever its arguments.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> answers.get(method.getName())));
    }

    @Test
    void openingAMissingFormsFileGivesError50()
    {
        // A forms file name not found on the class path gives error 50 and leaves the controller
        // closed.
        VPlusController vplus = new VPlusController(new Presenter().presenter, "NOSUCH.PUB.SYS");
        vplus.openForm(0, false);
        assertEquals(50, vplus.getCurrentErrorCode());
        assertFalse(vplus.isOpen());
    }

    /**
     * A presenter and its producer, forms and requests, made as proxies that answer the calls the
     * controller makes: a form keeps the field values of the form's model, show keeps the form
     * made last, and a request gives the values in request.
     */
    static class Presenter implements InvocationHandler
    {
        /**
         * request holds the parameters a form request answers; made is the form created last, and
         * shown is the one last passed to show.
         */
        final Map<String, String> request = new LinkedHashMap<>();
        final FormPresenter presenter = proxy(FormPresenter.class);
        Shown made, shown;

        <T> T proxy(Class<T> type)
        {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
        }

        /**
         * Every proxy shares this one handler, so the answer depends only on the method name. A
         * method not listed answers with its own name, which works only where a String can be
         * returned.
         */
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            switch (method.getName())
            {
            case "getFormProducer":
                return proxy(FormProducer.class);
            case "getFormSetBundleInfoProducer":
                return new BasicFormSetBundleInfoProducer();
            case "createForm":
                // The third argument of createForm is the FormInfo. Its values are read now, and
                // the Form proxy returned holds nothing.
                made = new Shown((FormInfo) args[2]);
                return proxy(Form.class);
            case "show":
                // show records the form made last, not its argument.
                shown = made;
                return null;
            case "getFormRequest":
                return proxy(FormRequest.class);
            case "getParameter":
                return request.get(args[0]);
            // hashCode and equals go by identity, so the proxies behave as distinct objects in
            // collections.
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                return method.getName();
            }
        }
    }

    /** A form made: its name and field values. */
    static class Shown
    {
        final String name;
        final Map<String, String> values = new LinkedHashMap<>();

        /**
         * Maps each field element's name attribute to its value attribute in the model's order; a
         * repeated name keeps the later value.
         */
        Shown(FormInfo form)
        {
            name = form.getName();
            PropertyNodeList fields = form.getDocumentElement().getElementsByTagName("field");
            for (int i = 0; i < fields.getLength(); i++)
            {
                PropertyElementNode field = (PropertyElementNode) fields.item(i);
                values.put(field.getAttribute("name"), field.getAttribute("value"));
            }
        }
    }
}
