/*
 * Opens a compiled forms file through one VFormReader and turns its records into the presentation
 * model when they are asked for. getFormSetBundleInfo fills the bundle root from the K, N and P
 * records. getFormSetInfo finds or makes the form set for a terminal name and attaches a
 * VPlusFormSet to it. getFormInfo converts a form the first time it is asked for and keeps it in
 * the form set, so later requests return the same FormInfo. Form sets and forms are looked up by
 * trimmed names, and close releases the reader shared by every form set made here.
 */
package com.welbenex.etp.presentation.controller.vplus.file;

import com.welbenex.etp.presentation.api.io.PresentationFile;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.api.model.PropertyDocument;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldDescription;
import com.welbenex.etp.presentation.controller.vplus.file.reader.KVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.NVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.PVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormReader;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VPlusScreen;

import java.io.IOException;

/**
 * A compiled VPlus forms file as a form set bundle. The globals of the K record (root attributes
 * version, numforms, maxfieldnum, largestdatabufferlen, headformname, errorenh, windowenh, statusline,
 * langid), the save fields (savefields/savefield) and the global function key labels (pfkeys/pfkey)
 * are read when the bundle is made; a terminal's form set (formset, named after the terminal) and
 * its forms when first asked for: form(name, number, nextform, databufferlen) holds lines/line(row, text)
 * (the screen), fields/field(name, number, screenorder, line, column, length, bufferpos, fieldtype,
 * datatype, decimalplaces, enhancement, initial) and pfkeys/pfkey(toptext, bottomtext, colorpair).
 */
public class VPlusFormsFile implements PresentationFile {

	private final String filename;
	private final VFormReader reader;
	private final boolean isTrace;

	public VPlusFormsFile(String filename, boolean isTrace) throws IOException {
		this.filename = filename;
		this.isTrace = isTrace;
		// A null name fails here, before any reader is created.
		if (filename == null) {
			throw new IOException("No forms file name");
		}
		try {
			this.reader = new VFormReader(filename);
		} catch (RuntimeException e) {
			// a file that cannot be found has no stream to read the header from
			throw new IOException("Forms file '" + filename + "' not found", e);
		}
		if (isTrace) {
			trace("Opened forms file " + filename);
		}
	}

	private static void trace(String msg) {
		System.err.println("VPlusFormsFile: " + msg);
	}

	public FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer producer) {
		FormSetBundleInfo bundle = producer.createFormSetBundleInfo(filename);
		PropertyElementNode root = bundle.getDocumentElement();
		// Without a K record the root gets no globals and no save fields, though the P record's
		// keys may still be added.
		KVFormRecord k = reader.loadKRecord();
		if (k != null) {
			root.setAttribute("version", String.valueOf(k.getVersion()));
			root.setAttribute("numforms", String.valueOf(k.getNumberOfForms()));
			root.setAttribute("maxfieldnum", String.valueOf(k.getHighestFieldNumber()));
			root.setAttribute("largestdatabufferlen", String.valueOf(k.getLargestDataBufferLength()));
			root.setAttribute("headformname", k.getHeadFormName().trim());
			root.setAttribute("errorenh", String.valueOf(k.getErrorEnhancement()));
			// The window enhancement is written as its numeric value.
			root.setAttribute("windowenh", String.valueOf((int) k.getWindowEnhancement()));
			root.setAttribute("statusline", String.valueOf(k.getWindowLine()));
			root.setAttribute("langid", String.valueOf(k.getLanguageID()));
			NVFormRecord n = reader.loadNRecord();
			String[] names = (n == null) ? null : n.getSaveFieldNames();
			PropertyElementNode saveFields = bundle.createElement("savefields");
			byte[] buffer = k.getSaveFieldsBuffer();
			for (int i = 0; i < k.getNumberOfSaveFields(); i++) {
				int pos = k.getSaveFieldPositions()[i];
				int len = k.getSaveFieldLengths()[i];
				PropertyElementNode saveField = bundle.createElement("savefield");
				// Save field names come from the N record and are matched by index; when no name
				// is found the field gets an empty name.
				saveField.setAttribute("name", (names != null && i < names.length) ? names[i].trim() : "");
				// The value is written only when the slice lies inside the save fields buffer; for
				// example, position 10 with length 6 in a 12-byte buffer gets no value attribute.
				if (pos >= 0 && len > 0 && pos + len <= buffer.length) {
					saveField.setAttribute("value", VFormReader.getStringFromByteArray(buffer, pos, len));
				}
				saveField.setAttribute("bufferlen", String.valueOf(len));
				saveField.setAttribute("datatype", String.valueOf(k.getSaveFieldDataTypes()[i]));
				saveField.setAttribute("decimalplaces", String.valueOf(k.getSaveFieldDecimalPlaces()[i]));
				saveFields.appendChild(saveField);
			}
			root.appendChild(saveFields);
		}
		PVFormRecord p = reader.loadPRecord("");
		if (p != null) {
			root.appendChild(createFunctionKeys(bundle, p.getFunctionKeyLabels(), p.getColorPairSelections()));
		}
		return bundle;
	}

	public FormSetInfo getFormSetInfo(FormSetBundleInfo bundle, int index) {
		// The index picks among the L record terminal names, and an index out of range gives null.
		String[] terminals = reader.getAllLRecordTerminalNames();
		if (terminals == null || index < 0 || index >= terminals.length) {
			return null;
		}
		return getFormSetInfo(bundle, terminals[index].trim());
	}

	public FormSetInfo getFormSetInfo(FormSetBundleInfo bundle, String name) {
		String terminal = (name == null) ? "" : name.trim();
		// Each terminal's form set is made once and reused, and its VPlusFormSet is attached at
		// creation.
		FormSetInfo formSet = bundle.getFormSetInfo(terminal);
		if (formSet == null) {
			formSet = bundle.createFormSetInfo(terminal);
			// the window line, where VGETNEXTFORM looks for it
			formSet.getDocumentElement().setAttribute("statusline", bundle.getDocumentElement().getAttribute("statusline"));
			formSet.setControllerSpecificObject(new VPlusFormSet(reader, terminal));
		}
		return formSet;
	}

	public FormInfo getFormInfo(FormSetBundleInfo bundle, FormSetInfo formSet, int number) {
		// Asks the VPlusFormSet for the form each time, and addForm then returns the converted
		// copy if the form set already has one.
		return addForm(formSet, getVPlusFormSet(formSet).getVPlusForm(number));
	}

	public FormInfo getFormInfo(FormSetBundleInfo bundle, FormSetInfo formSet, String name) {
		if (name == null) {
			return null;
		}
		// A converted form is returned straight from the form set, without going back to the forms
		// file.
		FormInfo form = formSet.getFormInfo(name.trim());
		if (form != null) {
			return form;
		}
		return addForm(formSet, getVPlusFormSet(formSet).getVPlusForm(name.trim()));
	}

	public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer producer) {
		return null; // VPlus forms have no partitions
	}

	public void close() throws IOException {
		reader.close();
	}

	private VPlusFormSet getVPlusFormSet(FormSetInfo formSet) {
		Object set = formSet.getControllerSpecificObject();
		// Attaches a VPlusFormSet when the form set has none or holds some other object.
		if (!(set instanceof VPlusFormSet)) {
			set = new VPlusFormSet(reader, formSet.getName());
			formSet.setControllerSpecificObject(set);
		}
		return (VPlusFormSet) set;
	}

	/**
	 * Adds a form of the forms file to the form set, unless the form set holds it already.
	 */
	private FormInfo addForm(FormSetInfo formSet, VPlusForm vform) {
		if (vform == null) {
			// Null when the form set's VPlusFormSet cannot supply the form.
			return null;
		}
		String name = vform.getFormName().trim();
		FormInfo form = formSet.getFormInfo(name);
		if (form != null) {
			return form;
		}
		if (isTrace) {
			trace("Converting form " + name);
		}
		form = formSet.createFormInfo(name);
		PropertyElementNode formElem = form.getDocumentElement();
		formElem.setAttribute("number", String.valueOf(vform.getFormNumber()));
		formElem.setAttribute("nextform", vform.getNextFormName().trim());
		formElem.setAttribute("databufferlen", String.valueOf(vform.getDataBufferLength()));

		PropertyElementNode lines = form.createElement("lines");
		if (vform.getScreen() != null) {
			VPlusScreen screen = new VPlusScreen();
			screen.parse(VFormReader.getStringFromByteArray(vform.getScreen()));
			// With the -1 limit, a trailing newline leaves an empty last piece, which the loop
			// drops: "A\nB\n" splits into "A", "B" and "" and gives rows 0 and 1.
			String[] text = screen.toString().split("\r?\n", -1);
			for (int row = 0; row < text.length - 1; row++) {
				PropertyElementNode line = form.createElement("line");
				line.setAttribute("row", String.valueOf(row));
				line.setAttribute("text", text[row]);
				lines.appendChild(line);
			}
		}
		formElem.appendChild(lines);

		PropertyElementNode fields = form.createElement("fields");
		FieldDescription[] descriptions = vform.getFieldDescriptions();
		// The codes are stored as they come from the file, and VPlusControllerForm maps fieldtype
		// and datatype to letters and names when it builds its fields.
		for (int i = 0; descriptions != null && i < descriptions.length; i++) {
			FieldDescription fd = descriptions[i];
			PropertyElementNode field = form.createElement("field");
			field.setAttribute("name", fd.getName().trim());
			field.setAttribute("number", String.valueOf(fd.getFieldNumber()));
			field.setAttribute("screenorder", String.valueOf(fd.getScreenOrder()));
			field.setAttribute("line", String.valueOf(fd.getRowOffset()));
			field.setAttribute("column", String.valueOf(fd.getColumnOffset()));
			field.setAttribute("length", String.valueOf(fd.getLength()));
			field.setAttribute("bufferpos", String.valueOf(fd.getDataBufferPos()));
			field.setAttribute("fieldtype", String.valueOf(fd.getFieldType()));
			field.setAttribute("datatype", String.valueOf(fd.getDataType()));
			field.setAttribute("decimalplaces", String.valueOf(fd.getNumberOfDecimalPlaces()));
			field.setAttribute("enhancement", fd.getEnhancement());
			field.setAttribute("initial", fd.getInitialValue());
			fields.appendChild(field);
		}
		formElem.appendChild(fields);

		String[][] labels = vform.getFunctionKeyLabels();
		// A form gets its own pfkeys element only when it has labels.
		if (labels != null) {
			formElem.appendChild(createFunctionKeys(form, labels, vform.getColorPairSelections()));
		}
		return form;
	}

	/**
	 * Always makes eight keys, taking labels[0] as top texts and labels[1] as bottom texts; with
	 * no color pairs each key gets 0.
	 */
	private static PropertyElementNode createFunctionKeys(PropertyDocument doc, String[][] labels, int[] colorPairs) {
		PropertyElementNode keys = doc.createElement("pfkeys");
		for (int i = 0; i < 8; i++) {
			PropertyElementNode key = doc.createElement("pfkey");
			key.setAttribute("toptext", labels[0][i]);
			key.setAttribute("bottomtext", labels[1][i]);
			key.setAttribute("colorpair", String.valueOf(colorPairs == null ? 0 : colorPairs[i]));
			keys.appendChild(key);
		}
		return keys;
	}

}
