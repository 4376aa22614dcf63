/*
 * Reads a BMS map source once, in the constructor, and groups its macros into map sets (maps with
 * their fields) and partition sets kept in two lists. The form set bundle methods then turn those
 * lists into the model only when a set or map is first asked for, and later calls reuse what the
 * bundle already holds. getFormInfo finds its map set through the name of a FormSetInfo, so it
 * expects one made by getFormSetInfo. After close the lists are empty, so every lookup by index or
 * name returns null.
 */
package com.welbenex.etp.presentation.controller.bms.file;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.presentation.api.io.PresentationFile;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.BMSControllerConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A BMS map source (DFHMSD, DFHMDI, DFHMDF, DFHPSD, DFHPDI macros) read from {@code <name>.bms}, looked up
 * on the class path with the name as given, in upper case, in lower case, then as a file. Map sets and maps
 * go into the form set bundle model when they are first asked for; each macro operand becomes an attribute
 * of the same name in lower case, with its value as written (quotes removed).
 */
public class BMSFile implements PresentationFile {

	private static final String EXTENSION = ".bms";
	/**
	 * Text is cut at this index, so a statement never includes anything from column 72 on; only
	 * the character at this index is tested, as the continuation mark.
	 */
	private static final int CONTINUATION_COLUMN = 71;	// 0-based: column 72
	private static final int CONTINUE_COLUMN = 15;		// 0-based: column 16

	private final String name;
	private final boolean isTrace;
	private final List<BMSMapSet> mapSets = new ArrayList<BMSMapSet>();
	private final List<BMSPartitionSet> partitionSets = new ArrayList<BMSPartitionSet>();

	/**
	 * Reads the map source.
	 * @param name the name of the source, without extension
	 * @throws IOException if the source is not found or cannot be read
	 */
	public BMSFile(String name, boolean isTrace) throws IOException {
		this.name = name.trim();
		this.isTrace = isTrace;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				BasicFormSetBundleInfoProducer.openStream(this.name, EXTENSION), StandardCharsets.ISO_8859_1))) {
			read(reader);
		}
	}

	// Joins each statement's lines (label and operation, operands up to the first blank outside quotes,
	// continued in column 16 of the next line when column 72 is not blank) and groups the macros.
	private void read(BufferedReader reader) throws IOException {
		// State kept across lines: statement is non-null while a continued statement is still
		// open, and inQuote carries over so a quoted value split across lines keeps its blanks.
		StringBuilder statement = null;
		boolean inQuote = false;
		// setMacro is shared by map sets and partition sets, and holds the set macro most recently
		// opened of either kind.
		BMSMacro setMacro = null;
		BMSMacro mapMacro = null;
		LinkedHashMap<String, BMSMap> maps = null;
		LinkedHashMap<String, BMSPartition> partitions = null;
		List<BMSField> fields = null;
		String line;
		while ((line = reader.readLine()) != null) {
			String text = line.length() > CONTINUATION_COLUMN ? line.substring(0, CONTINUATION_COLUMN) : line;
			String operands;
			if (statement == null) {
				if (text.trim().length() == 0 || text.startsWith("*")) {
					continue;
				}
				// Splits label, operation and operands at blanks, e.g. "MAP1     DFHMDI
				// SIZE=(24,80),LINE=1" gives "MAP1 DFHMDI " and operands "SIZE=(24,80),LINE=1"; a
				// line starting with a blank gives an empty label, " DFHMDI ".
				int labelEnd = text.indexOf(' ');
				String label = labelEnd < 0 ? text : text.substring(0, labelEnd);
				String rest = labelEnd < 0 ? "" : text.substring(labelEnd).trim();
				int opEnd = rest.indexOf(' ');
				statement = new StringBuilder(label).append(' ').append(opEnd < 0 ? rest : rest.substring(0, opEnd)).append(' ');
				operands = opEnd < 0 ? "" : rest.substring(opEnd).trim();
			} else {
				// A continuation line contributes only from column 16 on. Inside a quote it is not
				// trimmed, so the blanks of a literal survive.
				operands = text.length() > CONTINUE_COLUMN ? text.substring(CONTINUE_COLUMN) : "";
				if (!inQuote) {
					operands = operands.trim();
				}
				// The pieces of a continued statement are joined with the line separator between
				// them.
				statement.append(System.lineSeparator());
			}
			int end = 0;
			// Operands end at the first blank outside quotes, and the rest of the line is dropped.
			// A doubled quote toggles twice, so it leaves the quote state as it was.
			while (end < operands.length() && (inQuote || operands.charAt(end) != ' ')) {
				if (operands.charAt(end) == '\'') {
					inQuote = !inQuote;
				}
				end++;
			}
			statement.append(operands, 0, end);
			// The mark is tested on the full line, since text has already been cut short before
			// that column.
			if (line.length() > CONTINUATION_COLUMN && line.charAt(CONTINUATION_COLUMN) != ' ') {
				continue;
			}
			// Cleared here so that an unbalanced quote cannot carry into the next statement.
			inQuote = false;
			BMSMacro macro = BMSMacro.createBMSMacro(statement.toString());
			if (isTrace && LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("BMS " + statement + " -> " + macro);
			}
			statement = null;
			if (macro == null) {
				continue;
			}
			// TYPE=FINAL closes the open set without opening a new one, so macros after it are
			// ignored until the next set macro.
			boolean isFinal = "FINAL".equalsIgnoreCase(macro.getOperandValue("TYPE"));
			switch (macro.getMacroId()) {
			case BMSMacro.MAP_SET:
				// A new DFHMSD first stores the pending map and closes the open map set. A map
				// name seen twice replaces the earlier map in the LinkedHashMap but keeps its
				// first position.
				if (maps != null) {
					if (mapMacro != null) {
						maps.put(mapMacro.getMacroName(), new BMSMap(mapMacro, fields));
					}
					mapSets.add(new BMSMapSet(setMacro, maps));
					mapMacro = null;
					maps = null;
				}
				if (!isFinal) {
					setMacro = macro;
					maps = new LinkedHashMap<String, BMSMap>();
				}
				break;
			case BMSMacro.MAP:
				// A DFHMDI outside a map set is ignored, and so is a DFHMDF outside a map (see the
				// FIELD case).
				if (maps != null) {
					if (mapMacro != null) {
						maps.put(mapMacro.getMacroName(), new BMSMap(mapMacro, fields));
					}
					mapMacro = macro;
					fields = new ArrayList<BMSField>();
				}
				break;
			case BMSMacro.FIELD:
				if (mapMacro != null) {
					fields.add(new BMSField(macro));
				}
				break;
			case BMSMacro.PARTITION_SET:
				if (partitions != null) {
					partitionSets.add(new BMSPartitionSet(setMacro, partitions));
					partitions = null;
				}
				if (!isFinal) {
					setMacro = macro;
					partitions = new LinkedHashMap<String, BMSPartition>();
				}
				break;
			case BMSMacro.PARTITION:
				if (partitions != null) {
					// Partitions are keyed by macro name, so a repeated name keeps only the last
					// partition.
					partitions.put(macro.getMacroName(), new BMSPartition(macro));
				}
				break;
			default:
				break;
			}
		}
		// Sets still open at the end of input are kept as if TYPE=FINAL had closed them.
		if (maps != null) {
			if (mapMacro != null) {
				maps.put(mapMacro.getMacroName(), new BMSMap(mapMacro, fields));
			}
			mapSets.add(new BMSMapSet(setMacro, maps));
		}
		if (partitions != null) {
			partitionSets.add(new BMSPartitionSet(setMacro, partitions));
		}
	}

	/**
	 * Each operand name, in lower case, becomes an attribute holding the value looked up for it.
	 * BMSOperands lets method references of the map set, map, field and partition classes all act
	 * as the lookup.
	 */
	private static void setAttributes(PropertyElementNode element, Iterator<String> operands, BMSOperands values) {
		while (operands.hasNext()) {
			String operand = operands.next();
			element.setAttribute(operand.toLowerCase(), values.get(operand));
		}
	}

	private interface BMSOperands {
		String get(String operand);
	}

	@Override
	public FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer formSetProducer) {
		return formSetProducer.createFormSetBundleInfo(name);
	}

	@Override
	public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int index) {
		// An index outside the list gives null rather than an exception.
		if (index < 0 || index >= mapSets.size()) {
			return null;
		}
		return getFormSetInfo(formSetBundleInfo, mapSets.get(index).getName());
	}

	@Override
	public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String name) {
		for (BMSMapSet mapSet : mapSets) {
			// A null name picks the first map set; otherwise the name is trimmed and compared
			// without regard to case.
			if (name == null || name.trim().equalsIgnoreCase(mapSet.getName())) {
				FormSetInfo formSetInfo = formSetBundleInfo.getFormSetInfo(mapSet.getName());
				// Attributes are copied only when the form set is created, so an entry already in
				// the bundle is returned as it is.
				if (formSetInfo == null) {
					formSetInfo = formSetBundleInfo.createFormSetInfo(mapSet.getName());
					setAttributes(formSetInfo.getDocumentElement(), mapSet.getOperands(), mapSet::getOperandValue);
				}
				return formSetInfo;
			}
		}
		return null;
	}

	private BMSMapSet getBMSMapSet(FormSetInfo formSetInfo) {
		for (BMSMapSet mapSet : mapSets) {
			// Matches the first map set whose name equals the form set's name, ignoring case; null
			// means the form set did not come from this file.
			if (mapSet.getName().equalsIgnoreCase(formSetInfo.getName())) {
				return mapSet;
			}
		}
		return null;
	}

	@Override
	public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int index) {
		BMSMapSet mapSet = getBMSMapSet(formSetInfo);
		BMSMap map = mapSet == null ? null : mapSet.getBMSMap(index);
		return map == null ? null : getFormInfo(formSetInfo, map);
	}

	@Override
	public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String name) {
		BMSMapSet mapSet = getBMSMapSet(formSetInfo);
		BMSMap map = mapSet == null ? null : mapSet.getBMSMap(name);
		return map == null ? null : getFormInfo(formSetInfo, map);
	}

	// the form of the map, added to the form set with its fields the first time
	private FormInfo getFormInfo(FormSetInfo formSetInfo, BMSMap map) {
		// Same lazy pattern as the form set: an existing form is returned without adding its
		// fields again.
		FormInfo formInfo = formSetInfo.getFormInfo(map.getName());
		if (formInfo != null) {
			return formInfo;
		}
		formInfo = formSetInfo.createFormInfo(map.getName());
		setAttributes(formInfo.getDocumentElement(), map.getOperands(), map::getOperandValue);
		PropertyElementNode fieldsElement = formInfo.createElement(BMSControllerConstants.ELEMENT_FIELDS);
		formInfo.appendChild(fieldsElement);
		Iterator<BMSField> fields = map.getBMSFields();
		while (fields.hasNext()) {
			BMSField field = fields.next();
			PropertyElementNode fieldElement = formInfo.createElement(BMSControllerConstants.ELEMENT_FIELD);
			// A field without a name still gets an element, only without the name attribute.
			if (field.getName() != null) {
				fieldElement.setAttribute(BMSControllerConstants.ATTR_NAME, field.getName());
			}
			setAttributes(fieldElement, field.getOperands(), field::getOperandValue);
			fieldsElement.appendChild(fieldElement);
		}
		return formInfo;
	}

	@Override
	public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer partitionSetProducer) {
		// Only the first partition set is ever turned into a model, and a new PartitionSetInfo is
		// created on every call.
		if (partitionSets.isEmpty()) {
			return null;
		}
		BMSPartitionSet partitionSet = partitionSets.get(0);
		PartitionSetInfo partitionSetInfo = partitionSetProducer.createPartitionSetInfo(partitionSet.getName());
		setAttributes(partitionSetInfo.getDocumentElement(), partitionSet.getOperands(), partitionSet::getOperandValue);
		// Relies on the producer's document already holding a partitions element, because nothing
		// here creates one.
		PropertyElementNode partitionsElement = partitionSetInfo.getDocumentElement().getElementByTagName(BMSControllerConstants.ELEMENT_PARTITIONS);
		Iterator<BMSPartition> partitions = partitionSet.getBMSPartitions();
		while (partitions.hasNext()) {
			BMSPartition partition = partitions.next();
			PropertyElementNode partitionElement = partitionSetInfo.createElement(BMSControllerConstants.ELEMENT_PARTITION);
			partitionElement.setAttribute(BMSControllerConstants.ATTR_NAME, partition.getName());
			setAttributes(partitionElement, partition.getOperands(), partition::getOperandValue);
			partitionsElement.appendChild(partitionElement);
		}
		return partitionSetInfo;
	}

	@Override
	public void close() throws IOException {
		mapSets.clear();
		partitionSets.clear();
	}

}
