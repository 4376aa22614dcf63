/*
 * Drives BMSController with send-map and receive-map commands against the map set TESTSET and
 * checks the results through one HTMLFormPresenter. A send map builds the form in the presenter,
 * whose field values and HTML are then read. A receive map reads the presenter's current request
 * back into a symbolic map byte array. A receive only finds input after a send has put a form in
 * the presenter, so the tests send first. Failures are checked through the response code and abend
 * code of the returned status.
 */
package com.welbenex.etp.presentation.controller.bms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormProducer;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * BMS commands through BMSController on the map source TESTSET.bms (TIOAPFX=YES; MAP1: a constant on a
 * continued line, CUSTNO at (5,20) length 8, MSG at (7,1) length 30): symbolic map = 12-byte prefix,
 * CUSTNO L/F/data at 12, MSG at 23, 56 bytes in all.
 */
class BMSControllerTest
{
	/**
	 * Shared by each controller a test builds. JUnit makes a new test instance for each test
	 * method by default, so a form shown in one test is not seen by another.
	 */
	private final HTMLFormPresenter presenter = new HTMLFormPresenter(
			new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "servlet"), false);

	/**
	 * Pairs the arguments as key, value, key, value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the missing value. Each key gets a one-element array, a
	 * repeated key keeps its last value, and a name not given answers null.
	 */
	private static FormRequest request(String... keysAndValues)
	{
		Map<String, String[]> parameters = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			parameters.put(keysAndValues[i], new String[] { keysAndValues[i + 1] });
		return new FormRequest()
		{
			public String getParameter(String name)
			{
				return parameters.containsKey(name) ? parameters.get(name)[0] : null;
			}

			public Map<String, String[]> getParameterMap()
			{
				return parameters;
			}
		};
	}

	/**
	 * Command type 2 is cast to BMSSendMapCommand. Null data is passed with length 0 and with the
	 * flag after the length set to true, so a test can send the map without symbolic data.
	 */
	private BMSStatus sendMap(BMSController controller, String map, byte[] data)
	{
		BMSSendMapCommand send = (BMSSendMapCommand) controller.createCommand(2);
		send.initMap(map, "TESTSET", data, data == null ? 0 : data.length, data == null, false, false);
		send.initControl(-1, false, BMSController.ERASE, 0);
		return controller.execute(send);
	}

	/**
	 * Command type 17 is only built here, not executed, so the caller can execute it and then read
	 * getFrom and getLength from the same command.
	 */
	private BMSReceiveMapCommand receiveMap(BMSController controller)
	{
		BMSReceiveMapCommand receive = (BMSReceiveMapCommand) controller.createCommand(17);
		receive.initMap("MAP1", "TESTSET", false, null);
		return receive;
	}

	@Test
	void sendMapPutsFieldValueAtItsPosition() throws Exception
	{
		BMSController controller = new BMSController(presenter, false, false);
		// The 56 bytes follow the layout in the class comment. CUSTNO has its 2-byte length at 12
		// and 13, one byte at 14, and its 8 data bytes at 15 to 22. MSG has its length at 23 and
		// 24, its attribute at 25, and 30 data bytes at 26 to 55, and 26 + 30 = 56.
		byte[] data = new byte[56];
		System.arraycopy("12345678".getBytes(StandardCharsets.ISO_8859_1), 0, data, 15, 8);
		data[25] = (byte) 0xF8;	// MSG: attribute ASKIP BRT (DFHBMASB), data low-values: keeps its (empty) value
		assertEquals(BMSStatus.NORMAL, sendMap(controller, "MAP1", data).getResponseCode());
		assertEquals("12345678", presenter.getForm().getFieldValue("CUSTNO", 0));
		StringWriter html = new StringWriter();
		presenter.getForm().write(html);
		// The field declared at column 20 shows as col21, one column past its position. With byte
		// 14 left at 0 it shows norm and attrb0x00.
		assertTrue(html.toString().contains("<input type=\"text\" id=\"CUSTNO\" name=\"CUSTNO\" "
				+ "class=\"line5 col21 defaultfg norm len8 attrb0x00\" value=\"12345678\" maxlength=\"8\">"), html.toString());
		assertTrue(html.toString().contains("<pre class=\"line1 col2 defaultfg brt len16 attrb0x38\">CUSTOMER INQUIRY</pre>"));
		// MSG, declared at (7,1), likewise shows at col2. Its attribute byte 0xF8 gives brt and
		// attrb0x38, and its empty data leaves the element empty.
		assertTrue(html.toString().contains("<pre id=\"MSG\" class=\"line7 col2 defaultfg brt len30 attrb0x38 redfg\"></pre>"), html.toString());
		assertTrue(html.toString().contains("<input type=\"hidden\" name=\"DFH_CURSOR\" value=\"CUSTNO\">"));
	}

	@Test
	void receiveMapTranslatesToUpperCase()
	{
		// Only this test passes true as the second argument, and its received data comes back in
		// upper case.
		BMSController controller = new BMSController(presenter, true, false);
		// The send without data puts MAP1 in the presenter so that the receive has fields to read.
		sendMap(controller, "MAP1", null);
		// DFH_CURSOR names the field that holds the cursor, and DFH_ENTER gives the attention key;
		// both come back from the controller below.
		presenter.updateFormRequest(request("CUSTNO", "abc", "DFH_CURSOR", "CUSTNO", "DFH_ENTER", "Enter"));
		BMSReceiveMapCommand receive = receiveMap(controller);
		assertEquals(BMSStatus.NORMAL, controller.execute(receive).getResponseCode());
		byte[] data = receive.getFrom();
		assertEquals(56, receive.getLength());
		// Bytes 12 and 13 hold CUSTNO's length as a big-endian number, so three characters typed
		// give 3.
		assertEquals(3, (data[12] << 8) | data[13]);
		// The data is padded with spaces to the field's 8 bytes.
		assertEquals("ABC     ", new String(data, 15, 8, StandardCharsets.ISO_8859_1));
		// MSG got no input, so its length bytes stay 0.
		assertEquals(0, data[23] | data[24]);
		assertEquals(BMSController.DFHENTER, controller.getAID());
		assertEquals(4 * 80 + 20, controller.getCursorPosition());
	}

	@Test
	void receiveMapWithoutInputIsMapfail()
	{
		BMSController controller = new BMSController(presenter, false, false);
		// No map has been sent and the request is empty, so there is nothing to receive: the
		// response is MAPFAIL and no data array is made.
		presenter.updateFormRequest(request());
		BMSReceiveMapCommand receive = receiveMap(controller);
		assertEquals(BMSStatus.MAPFAIL, controller.execute(receive).getResponseCode());
		assertNull(receive.getFrom());
		// an unchanged field is not received, and CLEAR sends no data
		sendMap(controller, "MAP1", null);
		// CUSTNO comes back as the empty value it was sent with, so nothing counts as changed.
		presenter.updateFormRequest(request("CUSTNO", "", "DFH_ENTER", "Enter"));
		assertEquals(BMSStatus.MAPFAIL, controller.execute(receiveMap(controller)).getResponseCode());
		presenter.updateFormRequest(request("CUSTNO", "abc", "DFH_CLEAR", "Clear"));
		assertEquals(BMSStatus.MAPFAIL, controller.execute(receiveMap(controller)).getResponseCode());
		// The attention key is recorded even though the receive failed.
		assertEquals(BMSController.DFHCLEAR, controller.getAID());
	}

	@Test
	void unknownMapOrMapSetAndUnservedCommandsAreInvreq()
	{
		BMSController controller = new BMSController(presenter, false, false);
		// An unknown map name gives INVREQ with abend code ABMM, and an unknown map set gives
		// APCT.
		BMSStatus status = sendMap(controller, "NOMAP", null);
		assertEquals(BMSStatus.INVREQ, status.getResponseCode());
		assertEquals("ABMM", status.getAbendCode());
		BMSSendMapCommand send = (BMSSendMapCommand) controller.createCommand(2);
		send.initMap("MAP1", "NOSET", null, 0, true, false, false);
		assertEquals("APCT", controller.execute(send).getAbendCode());
		// Each of these command types, executed with no further setup, is answered with INVREQ.
		for (int type : Arrays.asList(3, 4, 7, 18, 19, 48))
			assertEquals(BMSStatus.INVREQ, controller.execute(controller.createCommand(type)).getResponseCode());
	}
}
