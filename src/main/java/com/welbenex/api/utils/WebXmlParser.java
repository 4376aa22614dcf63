package com.welbenex.api.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the security constraints of the console's web.xml, the file named by the system property
 * {@code ebp.webxml} (default {@code WEB-INF/web.xml}).
 */
public class WebXmlParser {
  /**
   * @return the url-patterns of the security constraints whose auth-constraint names one of the roles (or "*"),
   *         each once, in the order of the file
   */
  public static List<String> getUrlPatternsForRoles(List<String> roles) {
    File webXml = new File(System.getProperty("ebp.webxml", "WEB-INF/web.xml"));
    List<String> patterns = new ArrayList<>();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // With DOCTYPE declarations disallowed, a web.xml carrying one fails to parse and ends in
      // the IllegalStateException below.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = factory.newDocumentBuilder().parse(webXml);
      // The "*" namespace matches these elements whether or not the file declares a namespace.
      NodeList constraints = doc.getElementsByTagNameNS("*", "security-constraint");
      for (int i = 0; i < constraints.getLength(); i++) {
        Element constraint = (Element) constraints.item(i);
        // getElementsByTagNameNS searches all descendants, so a role-name anywhere under the
        // constraint counts; a constraint without one matches no role.
        List<String> constraintRoles = texts(constraint, "role-name");
        if (constraintRoles.contains("*") || constraintRoles.stream().anyMatch(roles::contains)) {
          for (String pattern : texts(constraint, "url-pattern")) {
            if (!patterns.contains(pattern))
              patterns.add(pattern);
          }
        }
      }
    } catch (Exception e) {
      // Any failure, a missing file included, throws, so a partial list is never returned.
      throw new IllegalStateException("Cannot read " + webXml + ": " + e.getMessage(), e);
    }
    return patterns;
  }

  private static List<String> texts(Element parent, String tag) {
    List<String> texts = new ArrayList<>();
    NodeList nodes = parent.getElementsByTagNameNS("*", tag);
    for (int i = 0; i < nodes.getLength(); i++)
      texts.add(nodes.item(i).getTextContent().trim());
    return texts;
  }
}
