package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormProducer;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.io.PresentationFile;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.controller.bms.file.BMSFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the BMS commands of a terminal's programs (SEND MAP, RECEIVE MAP, SEND TEXT, SEND CONTROL) against
 * its FormPresenter. A program gets the commands from {@link #createCommand(int)}, fills them in and hands
 * them to {@link #execute(BMSCommand)}, which answers with the CICS response. Map sets are read from
 * {@code <MAPSET>.bms} on the class path (else from the compiled {@code <MAPSET>.xml}); the symbolic map
 * bytes are single-byte characters (ISO-8859-1).
 */
public class BMSController
{
	/** the erase option of SEND (any other than 0 erases the screen) */
	public static final int ERASE = 1;

	/** DFHAID: ENTER, CLEAR, PA1-3 and PF1-24 */
	public static final char DFHENTER = '\'';
	/**
	 * The DFHAID codes for PA1-3 and PF1-24 are indexed by key number minus 1. For example, PF13
	 * is DFHPF.charAt(12), 'A'.
	 */
	public static final char DFHCLEAR = '_';
	private static final String DFHPA = "%>,";
	private static final String DFHPF = "123456789:#@ABCDEFGHI[.<";

	private static final Charset CHARSET = StandardCharsets.ISO_8859_1;

	private final FormPresenter presenter;
	private final boolean isUpperCaseTranslation;
	/**
	 * Null until set; once set, the terminal's own setting is no longer consulted.
	 */
	private Boolean isUpperCaseTranslationOnTransaction;
	private final boolean isTrace;
	private final ActivePartitionSet activePartitionSet;
	/**
	 * Keyed by the trimmed upper-case map set name; entries are read once and kept. A failed read
	 * is not cached, so it is retried on the next command.
	 */
	private final Map<String, Object[]> mapSets = new HashMap<String, Object[]>();
	/**
	 * -1 until a RECEIVE MAP has run with a request present.
	 */
	private int cursorPosition = -1;

	public BMSController(FormPresenter presenter, boolean isUpperCaseTranslation, boolean isTrace)
	{
		this.presenter = presenter;
		this.isUpperCaseTranslation = isUpperCaseTranslation;
		this.isTrace = isTrace;
		this.activePartitionSet = new ActivePartitionSet(true, isTrace);
	}

	public FormPresenter getFormPresenter()
	{
		return presenter;
	}

	/**
	 * Sets the upper-case translation of the terminal's input for the transactions run next (the
	 * transaction's own setting overrides the terminal's).
	 */
	public void setUpperCaseTranslationOnTransaction(boolean isUpperCaseTranslation)
	{
		this.isUpperCaseTranslationOnTransaction = isUpperCaseTranslation;
	}

	private boolean isUpperCaseTranslation()
	{
		return isUpperCaseTranslationOnTransaction != null ? isUpperCaseTranslationOnTransaction : isUpperCaseTranslation;
	}

	/**
	 * @return the key the terminal's last request was sent with (EIBAID): DFHENTER, DFHCLEAR, the DFHAID
	 *         code of a PA or PF key; DFHENTER if the request names no key
	 */
	public char getAID()
	{
		FormRequest request = presenter.getFormRequest();
		if (request != null)
		{
			// Order decides when several keys are present: CLEAR first, then PA1-3, then PF1-24.
			if (request.getParameter(BMSControllerConstants.SYMBOL_DFH_CLEAR) != null)
				return DFHCLEAR;
			for (int i = 1; i <= DFHPA.length(); i++)
			{
				if (request.getParameter("DFH_PA" + i) != null)
					return DFHPA.charAt(i - 1);
			}
			for (int i = 1; i <= DFHPF.length(); i++)
			{
				if (request.getParameter(BMSControllerConstants.SYMBOL_DFH_PF + i) != null)
					return DFHPF.charAt(i - 1);
			}
		}
		return DFHENTER;
	}

	/**
	 * @return the 0-based screen offset of the cursor at the last RECEIVE MAP (EIBCPOSN), -1 if unknown
	 */
	public int getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * @param type the command type (see {@link BMSCommand#getType()})
	 * @return the command bean of the type, to be initialized and executed
	 */
	public BMSCommand createCommand(int type)
	{
		// The command types and their classes must match the casts in execute.
		switch (type)
		{
		case 1: return new BMSSendControlCommand();
		case 2: return new BMSSendMapCommand(false);
		case 3: return new BMSSendMapCommand(true);
		case 4: return new BMSSendPageCommand();
		case 6: return new BMSSendTextCommand(false, false);
		case 7: return new BMSSendTextCommand(true, false);
		case 8: return new BMSSendTextCommand(false, true);
		case 17: return new BMSReceiveMapCommand(false);
		case 18: return new BMSReceiveMapCommand(true);
		case 19: return new BMSReceivePartitionCommand();
		case 48: return new BMSRouteCommand();
		default: throw new IllegalArgumentException("BMS command type " + type);
		}
	}

	/**
	 * Runs the command. RECEIVE MAP hands the symbolic map back in the command's FROM (getFrom, getLength).
	 * SEND PAGE, ROUTE, RECEIVE PARTITION, SEND TEXT MAPPED, the MAPPINGDEV forms and RECEIVE MAP FROM need
	 * a terminal or spool this one is not: they answer INVREQ.
	 */
	public BMSStatus execute(BMSCommand command)
	{
		if (isTrace && LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("BMS command " + command.getType());
		// Types 3, 4, 7, 18, 19 and 48 are created but answered with INVREQ.
		switch (command.getType())
		{
		case 1: return sendControl((BMSSendControlCommand) command);
		case 2: return sendMap((BMSSendMapCommand) command);
		case 6:
		case 8: return sendText((BMSSendTextCommand) command);
		case 17: return receiveMap((BMSReceiveMapCommand) command);
		default: return new BMSStatus(BMSStatus.INVREQ, 0, "BMS command type " + command.getType() + " is not supported by this terminal");
		}
	}

	private static BMSStatus normal()
	{
		return new BMSStatus(BMSStatus.NORMAL, 0, null);
	}

	private BMSStatus sendControl(BMSSendControlCommand command)
	{
		// A blank or null partition name means the base partition and is always accepted.
		if (!isActivePartition(command.getOutPartition()))
			return new BMSStatus(BMSStatus.INVPARTN, 0, "Partition " + command.getOutPartition() + " is not active");
		// Erasing clears the shown form before the cursor is set, so the cursor applies to
		// whatever form remains.
		if (command.getErase() != 0)
			presenter.show(null);
		Form form = presenter.getForm();
		if (form != null && command.getCursor() >= 0)
			form.setCursor(command.getCursor());
		return normal();
	}

	private BMSStatus sendText(BMSSendTextCommand command)
	{
		if (!isActivePartition(command.getOutPartition()))
			return new BMSStatus(BMSStatus.INVPARTN, 0, "Partition " + command.getOutPartition() + " is not active");
		String text = command.getFrom() == null ? "" : command.getFrom();
		// LENGTH trims only FROM; the header and trailer are added afterwards and are not counted.
		if (command.getLength() > 0 && command.getLength() < text.length())
			text = text.substring(0, command.getLength());
		if (command.getHeader() != null)
			text = new String(command.getHeader(), CHARSET) + text;
		if (command.getTrailer() != null)
			text = text + new String(command.getTrailer(), CHARSET);
		presenter.showText(text, command.getErase() != 0);
		return normal();
	}

	private boolean isActivePartition(String name)
	{
		return name == null || name.trim().length() == 0 || activePartitionSet.getActivePartition(name.trim()) != null;
	}

	private BMSStatus sendMap(BMSSendMapCommand command)
	{
		if (!isActivePartition(command.getOutPartition()))
			return new BMSStatus(BMSStatus.INVPARTN, 0, "Partition " + command.getOutPartition() + " is not active");
		Object[] map = findMap(command.getName(), command.getMapSet());
		// A one-element array carries the failure status from findMap.
		if (map.length == 1)
			return (BMSStatus) map[0];
		Form form = presenter.getForm();
		// The shown form is reused, so earlier field values stay, unless erasing or a different
		// map is shown.
		if (form == null || command.getErase() != 0 || !isShown(form, map))
			form = presenter.getFormProducer().createForm((FormSetBundleInfo) map[0], (FormSetInfo) map[1], (FormInfo) map[2]);
		// MAPONLY sends the map without merging FROM data.
		if (!command.isMapOnly() && command.getFrom() != null)
			mergeData(form, (DisplayMapObject) map[3], command.getFrom(), command.getLength());
		if (command.getCursor() >= 0)
			form.setCursor(command.getCursor());
		presenter.show(form);
		return normal();
	}

	private static boolean isShown(Form form, Object[] map)
	{
		return ((FormInfo) map[2]).getName().equalsIgnoreCase(form.getName())
				&& ((FormSetInfo) map[1]).getName().equalsIgnoreCase(form.getFormSetName());
	}

	// Puts the symbolic map's data and attributes into the form: a field whose data starts with X'00' keeps
	// its value, an attribute byte X'00' keeps the field's attribute; L = -1 puts the cursor on the field.
	private static void mergeData(Form form, DisplayMapObject map, byte[] data, int length)
	{
		// A LENGTH of 0 or less means the whole FROM array.
		int limit = length > 0 ? Math.min(length, data.length) : data.length;
		int offset = map.getPrefixLength();
		String attributes = map.getExtendedAttributes();
		for (DisplayFieldObject field : map.getFields())
		{
			if (field.getName() == null)
				continue;
			for (int index = 0; index < Math.max(1, field.getOccurs()); index++)
			{
				// Each occurrence holds 2 bytes of L, 1 attribute byte, one byte per extended
				// attribute, then the data. For example, with prefix 12, attributes "CH" and field
				// length 5, the data starts at 17 and the next field at 22.
				int dataOffset = offset + 3 + attributes.length();
				// Merging stops at the first occurrence that does not fit entirely within the
				// limit.
				if (dataOffset + field.getLength() > limit)
					return;
				// Only X'FFFF' gives -1, because the high byte is sign-extended.
				if (((data[offset] << 8) | (data[offset + 1] & 0xFF)) == -1)
					form.setCursor(map.getDataPosition(field, index, form.getColumns()));
				if (data[offset + 2] != 0)
					form.setFieldAttribute(field.getName(), index, BMSControllerConstants.ATTR_ATTRB, data[offset + 2] & 0x3F);
				for (int i = 0; i < attributes.length(); i++)
				{
					// X'00' keeps the current value. Otherwise the low nibble becomes 0xF0 | code,
					// for example X'F2' gives 0xF2, and a low nibble of 0 gives 0.
					int code = data[offset + 3 + i] & 0x0F;
					if (data[offset + 3 + i] == 0)
						continue;
					if (attributes.charAt(i) == 'C')
						form.setFieldAttribute(field.getName(), index, BMSControllerConstants.ATTR_COLOR, code == 0 ? 0 : 0xF0 | code);
					else if (attributes.charAt(i) == 'H')
						form.setFieldAttribute(field.getName(), index, BMSControllerConstants.ATTR_HILIGHT, code == 0 ? 0 : 0xF0 | code);
				}
				// A first data byte of X'00' leaves the field's value unchanged.
				if (data[dataOffset] != 0)
					form.setFieldValue(field.getName(), index, new String(data, dataOffset, field.getLength(), CHARSET));
				offset = dataOffset + field.getLength();
			}
		}
	}

	private BMSStatus receiveMap(BMSReceiveMapCommand command)
	{
		if (!command.isTerminal())
			return new BMSStatus(BMSStatus.INVREQ, 0, "RECEIVE MAP FROM is not supported by this terminal");
		if (!isActivePartition(command.getInPartition()))
			return new BMSStatus(BMSStatus.INVPARTN, 0, "Partition " + command.getInPartition() + " is not active");
		Object[] map = findMap(command.getName(), command.getMapSet());
		if (map.length == 1)
			return (BMSStatus) map[0];
		DisplayMapObject displayMap = (DisplayMapObject) map[3];
		Form form = presenter.getForm();
		if (form == null || !isShown(form, map))
			form = presenter.getFormProducer().createForm((FormSetBundleInfo) map[0], (FormSetInfo) map[1], (FormInfo) map[2]);
		FormRequest request = presenter.getFormRequest();
		char aid = getAID();
		// ASIS turns off upper-case translation for this command only.
		boolean isUpperCase = isUpperCaseTranslation() && !command.isASIS();
		String attributes = displayMap.getExtendedAttributes();
		int size = displayMap.getPrefixLength();
		for (DisplayFieldObject field : displayMap.getFields())
		{
			// This must follow the same layout as mergeData. For example, prefix 12, attributes
			// "CH" and one field of length 5 with occurs 0 give 12 + 1 * (3 + 2 + 5) = 22 bytes.
			if (field.getName() != null)
				size += Math.max(1, field.getOccurs()) * (3 + attributes.length() + field.getLength());
		}
		byte[] data = new byte[size];
		boolean isReceived = false;
		int offset = displayMap.getPrefixLength();
		for (DisplayFieldObject field : displayMap.getFields())
		{
			if (field.getName() == null)
				continue;
			for (int index = 0; index < Math.max(1, field.getOccurs()); index++)
			{
				int dataOffset = offset + 3 + attributes.length();
				// CLEAR and PA keys send no field data, so such a request ends in MAPFAIL.
				String input = request == null || aid == DFHCLEAR || DFHPA.indexOf(aid) >= 0 ? null
						: form.getFieldInput(request, field.getName(), index);
				if (input != null)
				{
					isReceived = true;
					// Translation comes before truncation, so the result never exceeds the field
					// length.
					if (isUpperCase)
						input = input.toUpperCase();
					if (input.length() > field.getLength())
						input = input.substring(0, field.getLength());
					// L is the input length, big-endian. The attribute byte is X'80' for a field
					// sent empty. Fields not sent stay all X'00'.
					data[offset] = (byte) (input.length() >> 8);
					data[offset + 1] = (byte) input.length();
					data[offset + 2] = (byte) (input.length() == 0 ? 0x80 : 0);
					// Blank-padded to the full field length. ISO-8859-1 gives one byte per
					// character, so the copy fits.
					Arrays.fill(data, dataOffset, dataOffset + field.getLength(), (byte) ' ');
					byte[] bytes = input.getBytes(CHARSET);
					System.arraycopy(bytes, 0, data, dataOffset, bytes.length);
				}
				offset = dataOffset + field.getLength();
			}
		}
		// The cursor is recorded before the MAPFAIL check, so it is updated even when no data came
		// in.
		cursorPosition = request == null ? -1 : form.getCursorPosition(request);
		if (!isReceived)
			return new BMSStatus(BMSStatus.MAPFAIL, 0, "No data was received for map " + command.getName());
		command.setFrom(data);
		// The whole buffer is returned, not only the part that holds data.
		command.setLength(data.length);
		return normal();
	}

	/**
	 * @return {bundle, form set, form, DisplayMapObject} of the map, else {the BMSStatus of the failure}:
	 *         INVREQ with abend code APCT for a map set that is not found, ABMM for a map not in the map set
	 */
	private Object[] findMap(String mapName, String mapSetName)
	{
		// With no map set name, the map name is used as the map set name.
		if (mapSetName == null || mapSetName.trim().length() == 0)
			mapSetName = mapName;
		String key = mapSetName.trim().toUpperCase();
		Object[] mapSet = mapSets.get(key);
		if (mapSet == null)
		{
			mapSet = readMapSet(key);
			if (mapSet == null)
				return new Object[] { new BMSStatus("APCT", BMSStatus.INVREQ, 0, "Map set " + key + " is not found") };
			mapSets.put(key, mapSet);
		}
		FormSetBundleInfo bundle = (FormSetBundleInfo) mapSet[0];
		FormSetInfo formSetInfo = (FormSetInfo) mapSet[1];
		PresentationFile file = (PresentationFile) mapSet[2];
		// A null map name ends in ABMM.
		FormInfo formInfo = mapName == null ? null
				: file != null ? file.getFormInfo(bundle, formSetInfo, mapName.trim()) : formSetInfo.getFormInfo(mapName.trim());
		if (formInfo == null)
			return new Object[] { new BMSStatus("ABMM", BMSStatus.INVREQ, 0, "Map " + mapName + " is not in map set " + key) };
		// The DisplayMapObject is built once per form and kept as its user data.
		DisplayMapObject displayMap = (DisplayMapObject) formInfo.getControllerSpecificObject();
		if (displayMap == null)
		{
			displayMap = new DisplayMapObject((DisplayMapSetObject) formSetInfo.getControllerSpecificObject(), formInfo);
			formInfo.setControllerSpecificObject(displayMap);
		}
		return new Object[] { bundle, formSetInfo, formInfo, displayMap };
	}

	// {bundle, form set, map source or null} of <name>.bms, else of the compiled <name>.xml; null if neither is found
	private Object[] readMapSet(String name)
	{
		FormProducer formProducer = presenter.getFormProducer();
		FormSetBundleInfoProducer producer = formProducer.getFormSetBundleInfoProducer();
		FormSetBundleInfo bundle;
		FormSetInfo formSetInfo;
		PresentationFile file = null;
		try
		{
			file = new BMSFile(name, isTrace);
			bundle = file.getFormSetBundleInfo(producer);
			formSetInfo = file.getFormSetInfo(bundle, name);
			if (formSetInfo == null)
				formSetInfo = file.getFormSetInfo(bundle, 0);
		}
		catch (FileNotFoundException e)
		{
			try
			{
				bundle = producer.readFormSetBundleInfo(name);
				formSetInfo = bundle.getFormSetInfo(name);
				if (formSetInfo == null)
					formSetInfo = bundle.getFormSetInfo(null);
			}
			catch (IOException e2)
			{
				// A missing .xml is not logged; findMap reports it as APCT.
				return null;
			}
		}
		catch (IOException e)
		{
			// A .bms that exists but cannot be read is logged, and no fallback to .xml is tried.
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.warning("Map set " + name + ": " + e);
			return null;
		}
		if (formSetInfo == null)
			return null;
		// The DisplayMapSetObject is attached once per read, before any DisplayMapObject of the
		// set is built from it.
		formSetInfo.setControllerSpecificObject(new DisplayMapSetObject(formSetInfo));
		return new Object[] { bundle, formSetInfo, file };
	}

}
