/*
 * Checks the XML editor, its preferences and a file's schema associations. The editor must split a
 * document into partitions, propose XSL names, close tags in both modes, read an .xconf in the
 * encoding it declares, format and mark errors on save. The preference page stores the indent and
 * restores defaults, SchemaAssociations round-trips through its string form, and an association on
 * a file's property page feeds content assist. The helper open sets the shared editor, viewer and
 * document, and type and proposals then work on that document.
 */
package de.galdenia.prod.sunbow.tests;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.IDE;

import de.galdenia.prod.sunbow.xml.XMLPlugin;
import de.galdenia.prod.sunbow.xml.editor.CompletionProzessor;
import de.galdenia.prod.sunbow.xml.editor.FormatAction;
import de.galdenia.prod.sunbow.xml.editor.XMLEditor;
import de.galdenia.prod.sunbow.xml.editor.preferences.SchemaAssociations;

/**
 * J7 the XML editor, J11 its preferences, J12 a file's schema associations.
 */
public class XmlEditorTest extends SunBowTest {

	/**
	 * Each call to open replaces these three, so type and proposals always act on the editor
	 * opened last.
	 */
	private XMLEditor editor;
	private IDocument doc;
	private ISourceViewer viewer;

	private void open(final IFile file) throws Exception {
		ui(new UI() {
			public void run() throws Exception {
				editor = (XMLEditor) IDE.openEditor(page(), file);
				// getSourceViewer is not public on the editor, so it is called reflectively.
				viewer = (ISourceViewer) call(editor, "getSourceViewer");
				doc = viewer.getDocument();
			}
		});
	}

	/** Types the text at the end of the document, a character at a time */
	private void type(final String text) throws Exception {
		// Text is added one character at a time at the end, so auto-closing reacts to each
		// character as it would to typing.
		ui(new UI() {
			public void run() throws Exception {
				for (int i = 0; i < text.length(); i++)
					doc.replace(doc.getLength(), 0, text.substring(i, i + 1));
			}
		});
	}

	private String[] proposals() throws Exception {
		final String[][] res = new String[1][];
		ui(new UI() {
			public void run() {
				// A new processor is asked at the end of the document, and only the display
				// strings are kept, in the order given.
				ICompletionProposal[] p = new CompletionProzessor().computeCompletionProposals(viewer, doc.getLength());
				res[0] = new String[p.length];
				for (int i = 0; i < p.length; i++)
					res[0][i] = p[i].getDisplayString();
			}
		});
		return res[0];
	}

	public void testEditorColoursAssistsClosesFormatsAndValidates() throws Exception {
		IProject p = project("j7");
		IFile xsl = file(p, "t.xsl", "<!-- c --><xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n");
		open(xsl);
		ui(new UI() {
			public void run() throws Exception {
				// Offset 3 lies inside "<!-- c -->" (offsets 0 to 9), and offset 12 lies inside
				// the "<xsl:stylesheet" tag that follows.
				checkEquals("__xml_comment", doc.getContentType(3));
				checkEquals("__xml_tag", doc.getContentType(12));
			}
		});
		type("<xsl:te");
		// The prefix "xsl:te" must give exactly xsl:template and xsl:text, in that order.
		checkEquals("[xsl:template, xsl:text]", java.util.Arrays.asList(proposals()).toString());
		// Finishing the start tag in the default closing mode appends the matching end tag at
		// once.
		type("mplate>");
		ui(new UI() {
			public void run() {
				check(doc.get().endsWith("<xsl:template></xsl:template>"), doc.get());
			}
		});

		// an .xconf is read in the encoding that it declares
		final IFile xconf = file(p, "c.xconf", "");
		// The bytes are written as ISO-8859-1. The name "Größe" reads back correctly only if the
		// editor uses the declared encoding.
		xconf.setContents(new java.io.ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a b=\"Gr\u00f6\u00dfe\"/>".getBytes("ISO-8859-1")), true, false, null);
		ui(new UI() {
			public void run() throws Exception {
				XMLEditor x = (XMLEditor) IDE.openEditor(page(), xconf, "de.galdenia.prod.sunbow.xml.editor.XMLEditor");
				check(x.getDocumentProvider().getDocument(x.getEditorInput()).get().indexOf("Gr\u00f6\u00dfe") > 0, "not read as ISO-8859-1");
			}
		});

		// Format XML indents by the preferences; a broken document gets the message
		IFile xml = file(p, "f.xml", "<a><b>x</b></a>");
		open(xml);
		ui(new UI() {
			public void run() {
				// With the default indent of two spaces, "<a><b>x</b></a>" formats with "\n
				// <b>x</b>".
				new FormatAction("Format", viewer).run();
				check(doc.get().indexOf("\n  <b>x</b>") >= 0, doc.get());
			}
		});
		ui(new UI() {
			public void run() throws Exception {
				// An unclosed b makes Format show a "Format" message; that run goes through
				// uiLater so the test can press OK.
				doc.set("<a><b></a>");
			}
		});
		uiLater(new UI() {
			public void run() {
				new FormatAction("Format", viewer).run();
			}
		});
		press(waitForShell("Format"), "OK");

		// saving a broken file puts a problem marker on its line
		ui(new UI() {
			public void run() {
				doc.set("<a>\n<b>\n</a>");
				editor.doSave(null);
			}
		});
		IMarker[] markers = xml.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		check(markers.length > 0, "no marker");
		checkEquals(new Integer(3), markers[0].getAttribute(IMarker.LINE_NUMBER));
	}

	public void testClosingTagModeTwo() throws Exception {
		IPreferenceStore store = XMLPlugin.getPlugin().getPreferenceStore();
		// Switching mode one off selects the second closing mode; the finally block restores the
		// default so later tests see the usual behaviour.
		store.setValue(XMLPlugin.PRE_AUTO_CLOSING_TAGS_MODE_ONE, false);
		try {
			open(file(project("j7b"), "m.xml", "<a>"));
			// In this mode a start tag gets no end tag until "</" is typed. Then "<a><b>" plus
			// "</" becomes "<a><b></b>".
			type("<b>");
			ui(new UI() {
				public void run() {
					checkEquals("<a><b>", doc.get());
				}
			});
			type("</");
			ui(new UI() {
				public void run() {
					checkEquals("<a><b></b>", doc.get());
				}
			});
			// a comment is no open tag
			open(file(project("j7c"), "c.xml", "<a><!-- note -->"));
			// The comment is skipped when looking for the open tag, so "</" closes a.
			type("</");
			ui(new UI() {
				public void run() {
					checkEquals("<a><!-- note --></a>", doc.get());
				}
			});
			// closing tags without their open tags count only in their own search
			open(file(project("j7d"), "d.xml", "</q>"));
			// With no open tag, this "</" is left as typed. The stray "</q>" and "</a>" before
			// "<b>" do not stop the later "</" from closing b.
			type("</");
			type("a><b>");
			type("</");
			ui(new UI() {
				public void run() {
					checkEquals("</q></a><b></b>", doc.get());
				}
			});
		} finally {
			store.setToDefault(XMLPlugin.PRE_AUTO_CLOSING_TAGS_MODE_ONE);
		}
	}

	public void testPreferencePageStoresAndRestoresDefaults() throws Exception {
		final IPreferenceStore store = XMLPlugin.getPlugin().getPreferenceStore();
		Shell shell = openPreferences("de.galdenia.prod.sunbow.xml.editor.preferences.XMLEditorPreferencePage");
		// The label is matched with its mnemonic ampersand as it stands.
		fill(shell, "Indent &spaces", "4");
		press(shell, "Apply and Close");
		waitClosed(shell);
		checkEquals(new Integer(4), new Integer(store.getInt(XMLPlugin.PRE_FORMAT_INDENT_SPACES)));

		shell = openPreferences("de.galdenia.prod.sunbow.xml.editor.preferences.XMLEditorPreferencePage");
		// Restore Defaults brings the indent back to 2 and the schema associations back to their
		// default string.
		press(shell, "Restore Defaults");
		press(shell, "Apply and Close");
		waitClosed(shell);
		checkEquals(new Integer(2), new Integer(store.getInt(XMLPlugin.PRE_FORMAT_INDENT_SPACES)));
		checkEquals(store.getDefaultString(XMLPlugin.PRE_SCHEMA_ASSOCIATIONS), store.getString(XMLPlugin.PRE_SCHEMA_ASSOCIATIONS));
	}

	public void testSchemaAssociationsAddRemoveAndSerialize() throws Exception {
		// Parsed from the default string, each extension maps to a list of String[] with the
		// prefix at index 0 and the schema at index 1; "xsl" must list xslt-schema.xsd first.
		SchemaAssociations ass = new SchemaAssociations(XMLPlugin.getPlugin().getPreferenceStore().getDefaultString(XMLPlugin.PRE_SCHEMA_ASSOCIATIONS));
		checkEquals("xslt-schema.xsd", ((String[]) ass.getSchemas("xsl").get(0))[1]);
		check(ass.addExtension("xhtml"), "extension not added");
		ass.addSchema("xhtml", "/tmp/x.xsd", false, "h");
		// an empty prefix field of the dialog gives null: stored without a prefix
		ass.addSchema("xhtml", "/tmp/y.xsd", false, null);
		// The copy is rebuilt from getString, so these checks prove that the serialization keeps
		// both entries in order.
		SchemaAssociations copy = new SchemaAssociations(ass.getString());
		checkEquals("/tmp/x.xsd", ((String[]) copy.getSchemas("xhtml").get(0))[1]);
		checkEquals(null, ((String[]) copy.getSchemas("xhtml").get(1))[0]);
		check(copy.removeSchema("xhtml", "/tmp/x.xsd"), "schema not removed");
		check(copy.removeExtension("xhtml"), "extension not removed");
		// Once its extension is removed, getSchemas returns null for it.
		check(copy.getSchemas("xhtml") == null, "extension kept");
	}

	public void testFileSchemaAssociationUsedByContentAssist() throws Exception {
		final IFile f = file(project("j12"), "site.xml", "");
		final Shell shell = openProperties(f, "de.galdenia.prod.sunbow.xml.editor.preferences.XMLEditorPropertyPage");
		ui(new UI() {
			public void run() throws Exception {
				Object widget = controls(shell, de.galdenia.prod.sunbow.xml.editor.preferences.ContentAssistAssociationsWidget.class).get(0);
				((de.galdenia.prod.sunbow.xml.editor.preferences.ContentAssistAssociationsWidget) widget).getContent().addSchema("*", "sitemap.xsd", true, "map");
			}
		});
		press(shell, "Apply and Close");
		waitClosed(shell);
		open(f);
		type("<map:pipel");
		// The proposals for "map:pipel" can only come from sitemap.xsd through the association
		// stored for this file.
		checkEquals("[map:pipeline, map:pipelines]", java.util.Arrays.asList(proposals()).toString());
	}
}
