/*
 * Loads form set bundles and partition sets from XML with the JDK DOM parser, and builds empty
 * ones in memory. Reading goes through readDocument, which finds the source via openStream, parses
 * it and strips comments and blank text; getDocumentName then picks the name. Creating goes
 * through createDocument, which builds a root element holding one empty container child. Both
 * kinds are wrapped in the model's document classes around the resulting DOM document.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.controller.bms.BMSControllerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads form set bundles and partition sets from their XML documents (name.xml, looked up on
 * the class path with the name as given, in upper case, in lower case, then as a file) and creates empty ones.
 */
public class BasicFormSetBundleInfoProducer implements
		FormSetBundleInfoProducer, PartitionSetInfoProducer {

	private static final String EXTENSION = ".xml";

	public FormSetBundleInfo readFormSetBundleInfo(String name) throws IOException {
		Document document = readDocument(name);
		// The root's name attribute, when present, overrides the requested name: asking for map1
		// from a document whose root says MAP1 yields a bundle named MAP1.
		return new BasicFormSetBundleInfo(document, getDocumentName(document, name));
	}

	public FormSetBundleInfo createFormSetBundleInfo(String name) {
		// The new document is a bundle root whose only child is an empty form sets container, the
		// shape createFormSetInfo adds to.
		return new BasicFormSetBundleInfo(createDocument(BMSControllerConstants.ELEMENT_FORMSETBUNDLE,
				BMSControllerConstants.ELEMENT_FORMSETS), name);
	}

	public PartitionSetInfo readPartitionSetInfo(String name) throws IOException {
		Document document = readDocument(name);
		return new BasicPartitionSetInfo(document, getDocumentName(document, name));
	}

	public PartitionSetInfo createPartitionSetInfo(String name) {
		return new BasicPartitionSetInfo(createDocument(BMSControllerConstants.ELEMENT_PARTITIONSET,
				BMSControllerConstants.ELEMENT_PARTITIONS), name);
	}

	private static String getDocumentName(Document document, String name) {
		Element root = document.getDocumentElement();
		if (root.hasAttribute(BMSControllerConstants.ATTR_NAME)) {
			// hasAttribute is checked first because DOM getAttribute returns an empty string, not
			// null, for a missing attribute.
			return root.getAttribute(BMSControllerConstants.ATTR_NAME);
		}
		return name;
	}

	private static DocumentBuilder newDocumentBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// The checked ParserConfigurationException is turned into an unchecked
			// IllegalStateException, so callers need not declare it.
			throw new IllegalStateException(e);
		}
	}

	private static Document createDocument(String rootTag, String containerTag) {
		Document document = newDocumentBuilder().newDocument();
		Element root = document.createElement(rootTag);
		root.appendChild(document.createElement(containerTag));
		document.appendChild(root);
		return document;
	}

	private Document readDocument(String name) throws IOException {
		if (name == null) {
			// A null name fails like a missing file, with the message null.xml, instead of a
			// NullPointerException at trim.
			throw new FileNotFoundException("null" + EXTENSION);
		}
		// Surrounding blanks are trimmed before lookup, so " MAP1 " looks for MAP1.xml.
		InputStream in = openStream(name.trim(), EXTENSION);
		try {
			Document document = newDocumentBuilder().parse(in);
			removeIgnorableNodes(document);
			return document;
		} catch (SAXException e) {
			// A parse error becomes an IOException that carries the untrimmed name plus extension
			// and keeps the parser's exception as its cause.
			throw new IOException(name + EXTENSION + ": " + e.getMessage(), e);
		} finally {
			// The stream is closed on every path, parse failure included; an IOException from
			// parse passes through unchanged.
			in.close();
		}
	}

	/**
	 * Opens the presentation source name + extension: on the class path with the name as given, in upper
	 * case, in lower case, then as a file.
	 * @throws FileNotFoundException if there is none
	 */
	public static InputStream openStream(String name, String extension) throws IOException {
		// Class-path resources come before the file system. For Map1 the order tried is Map1.xml,
		// MAP1.xml and map1.xml, then the file Map1.xml relative to the working directory.
		ClassLoader loader = BasicFormSetBundleInfoProducer.class.getClassLoader();
		String[] resourceNames = { name, name.toUpperCase(), name.toLowerCase() };
		for (String resourceName : resourceNames) {
			InputStream in = loader.getResourceAsStream(resourceName + extension);
			if (in != null) {
				return in;
			}
		}
		File file = new File(name + extension);
		// isFile is false for both a directory and a missing path; either case is reported as
		// FileNotFoundException with the path.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return new FileInputStream(file);
	}

	// The model navigates by child position: blank text and comments between elements must go.
	private static void removeIgnorableNodes(Node parent) {
		Node node = parent.getFirstChild();
		while (node != null) {
			// The next sibling is read before any removal, because a removed node no longer links
			// to its old siblings.
			Node next = node.getNextSibling();
			if (node.getNodeType() == Node.COMMENT_NODE
					|| (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() == 0)) {
				parent.removeChild(node);
			} else {
				// Non-blank text is kept, and every kept node is descended into, so the cleanup
				// reaches every depth.
				removeIgnorableNodes(node);
			}
			node = next;
		}
	}

}
