/*
 * Keeps the sitemap fragment collection as a dom4j document of nested category elements. Each
 * category's fragment children wrap a copy of stored XML. The constructor reads
 * SitemapFragments.xml from the Cocoon plugin's state location, and a missing or unreadable file
 * yields a fresh document with an empty categories root. Changes stay in memory until store writes
 * the whole document back.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor.fragments;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * This class holds Cocoon sitemap fragments
 */
public class Fragments {
  /**
   * Protected so that the providers and dialogs in this package can reach the root element.
   */
  protected Document document = null;

  private final String storeFileName = "SitemapFragments.xml";

  public Fragments() {
    super();
    load();
  }

  protected void addFragment(String name, Element category, Element fragment) {
    Element fragElem = category.addElement("fragment");
    fragElem.addAttribute("name", name);
    // A copy is added because a dom4j node can have only one parent, so the caller's element stays
    // where it is.
    fragElem.add(fragment.createCopy());
  }

  protected Element addCategory(Element parent, String name) {
    Element nc = null;

    // A null parent puts the new category at the top level, directly under the root.
    if (parent == null)
      nc = document.getRootElement().addElement("category");
    else
      nc = parent.addElement("category");
    nc.addAttribute("name", name);
    return nc;
  }

  private void load() {
    try {
      SAXReader reader = new SAXReader();
      document = reader.read(new FileInputStream(CocoonPlugin.getPlugin().getStateLocation().append(storeFileName)
          .toFile()));
    } catch (FileNotFoundException e) {
      // A missing file is the normal case before anything has been stored, so it is not logged.
      document = DocumentHelper.createDocument();
      document.addElement("categories");
    } catch (Exception e) {
      CocoonPlugin.log(e);
      // an unreadable file leaves the dialogs an empty list
      document = DocumentHelper.createDocument();
      document.addElement("categories");
    }
  }

  public void store() {
    try {
      // Failures are logged, not thrown, so a caller cannot tell whether saving worked.
      OutputFormat format = OutputFormat.createPrettyPrint(); // pretty
      // print with
      // indentation
      format.setEncoding("ISO-8859-1"); // override the default
      // encoding
      XMLWriter writer = new XMLWriter(new FileOutputStream(CocoonPlugin.getPlugin().getStateLocation().append(storeFileName)
          .toFile()), format);

      writer.write(document);

      writer.close();
    } catch (Exception e) {
      CocoonPlugin.log(e);
    }
  }

}
