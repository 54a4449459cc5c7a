/*
 * Drives the plugin's debug view, pool editors, log level editor and sitemap tree editor through
 * the workbench UI from the test thread. Widget work runs inside ui blocks, while actions that
 * open a dialog are started with uiLater so the test can then find that dialog with waitForShell,
 * fill it and press its buttons. Private state of views and editors is read and invoked
 * reflectively through field, call and the local runAction. Results are checked on the dom4j
 * documents the editors hold as well as on the saved files. SITEMAP is the shared input document
 * for the debugger and every editor.
 */
package de.galdenia.prod.sunbow.tests;

import java.io.File;
import java.net.ServerSocket;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.cocoon.debug.DebugView;
import de.galdenia.prod.sunbow.cocoon.editors.AbstractPoolableEditor;
import de.galdenia.prod.sunbow.cocoon.editors.LogLevelEditor;
import de.galdenia.prod.sunbow.cocoon.treeeditor.TreeEditor;
import de.galdenia.prod.sunbow.cocoon.treeeditor.XMLContentProvider;
import de.galdenia.prod.sunbow.core.PluginBase;

/**
 * J16 the Cocoon debugger against the stand-in server, J17 the pool editors, J18 the log level
 * editor, J19 the sitemap tree editor.
 */
public class CocoonTest extends SunBowTest {

	/**
	 * Two matches in one pipeline: a request path starting with hello goes through the second
	 * match (generate, transform, serialize as html), the path other through the first; the
	 * components section supplies the names the tree editor offers as choices.
	 */
	static final String SITEMAP = "<?xml version=\"1.0\"?>\n"
		+ "<map:sitemap xmlns:map=\"http://apache.org/cocoon/sitemap/1.0\">\n"
		+ "  <map:components>\n"
		+ "    <map:generators default=\"file\"><map:generator name=\"file\" src=\"FileGenerator\"/></map:generators>\n"
		+ "    <map:transformers default=\"xslt\"><map:transformer name=\"xslt\" src=\"XSLTTransformer\"/></map:transformers>\n"
		+ "    <map:serializers default=\"html\"><map:serializer name=\"html\" src=\"HTMLSerializer\"/></map:serializers>\n"
		+ "  </map:components>\n"
		+ "  <map:pipelines>\n"
		+ "    <map:pipeline>\n"
		+ "      <map:match pattern=\"other\"><map:generate src=\"none.xml\"/><map:serialize/></map:match>\n"
		+ "      <map:match pattern=\"hello*\">\n"
		+ "        <map:generate src=\"hello.xml\"/>\n"
		+ "        <map:transform src=\"hello.xsl\"/>\n"
		+ "        <map:serialize type=\"html\"/>\n"
		+ "      </map:match>\n"
		+ "    </map:pipeline>\n"
		+ "  </map:pipelines>\n"
		+ "</map:sitemap>\n";

	/**
	 * Opens the file in the default editor for its type when editorId is null, otherwise in the
	 * named editor; the one-element array carries the result out of the anonymous class, whose
	 * captured locals must be final.
	 */
	private IEditorPart open(final IFile f, final String editorId) throws Exception {
		final IEditorPart[] editor = new IEditorPart[1];
		ui(new UI() {
			public void run() throws Exception {
				editor[0] = editorId == null ? IDE.openEditor(page(), f) : IDE.openEditor(page(), f, editorId);
			}
		});
		return editor[0];
	}

	/**
	 * Reads a private Boolean field and unboxes it; a null field value would throw a
	 * NullPointerException here.
	 */
	private static boolean flag(Object view, String name) throws Exception {
		return ((Boolean) field(view, name)).booleanValue();
	}

	public void testDebuggerStepsThroughTheStandInServer() throws Exception {
		// The site directory holds the sitemap and the hello.xml, none.xml and hello.xsl files its
		// matches refer to; the stylesheet is a shared one rewritten to match greeting elements.
		File site = tempDir();
		java.nio.file.Files.write(new File(site, "sitemap.xmap").toPath(), SITEMAP.getBytes());
		java.nio.file.Files.write(new File(site, "hello.xml").toPath(), "<greeting>Hello</greeting>".getBytes());
		java.nio.file.Files.write(new File(site, "none.xml").toPath(), "<none/>".getBytes());
		java.nio.file.Files.write(new File(site, "hello.xsl").toPath(), XmlActionsTest.XSL.replaceAll("list/item", "greeting").replaceAll("\"item\"", "\"greeting\"").getBytes());
		// Three separate ports: one for the HTTP server process, one the view starts with, and one
		// set later through the Set Server Port dialog.
		int httpPort = freePort();
		final int firstPort = freePort();
		final int debugPort = freePort();
		// The server gets the site path and HTTP port as arguments; stderr is merged into stdout
		// so a single stream can be read.
		Process server = new ProcessBuilder(new String[] { "java", "-jar", System.getProperty("sunbow.cocoon.server"), site.getPath(), String.valueOf(httpPort) })
			.redirectErrorStream(true).start();
		try {
			// Blocks until the server writes its first byte of output, taken as the sign that it
			// is up before any request is sent.
			server.getInputStream().read();
			// The port is written to the store before the perspective opens the view, so the
			// view's port label must show firstPort.
			CocoonPlugin.getPlugin().getPreferenceStore().setValue(DebugView.VIEW_ID + "socket-server-port", firstPort);
			final DebugView[] view = new DebugView[1];
			ui(new UI() {
				public void run() throws Exception {
					org.eclipse.ui.PlatformUI.getWorkbench().showPerspective("de.galdenia.prod.sunbow.cocoon.debug.Perspective", page().getWorkbenchWindow());
					view[0] = (DebugView) page().findView(DebugView.VIEW_ID);
				}
			});
			check(view[0] != null, "no debug view");
			ui(new UI() {
				public void run() throws Exception {
					// Every label in the window is scanned, since the port line is found by its
					// exact text.
					java.util.List labels = controls(page().getWorkbenchWindow().getShell(), org.eclipse.swt.widgets.Label.class);
					boolean shown = false;
					for (int i = 0; i < labels.size(); i++)
						shown |= ((org.eclipse.swt.widgets.Label) labels.get(i)).getText().equals("Cocoon Debugger (Port: " + firstPort + ")");
					check(shown, "no port line");
				}
			});
			// Stop before any connection: a request where nothing listens; the socket thread takes up
			// its queued accept within its 500 ms sleep
			start(view[0], "127.0.0.1:" + freePort() + "/x");
			// 600 ms is longer than the 500 ms sleep named above, so the stop below comes after
			// the socket thread has taken up its accept.
			Thread.sleep(600);
			ui(new UI() {
				public void run() throws Exception {
					// Stopping must reset the status label and re-enable the start action.
					call(view[0], "stopServerAction");
					checkEquals("Debugger stopped", ((org.eclipse.swt.widgets.Label) field(view[0], "lblStatus")).getText());
					check(((org.eclipse.jface.action.Action) field(view[0], "actStartServer")).isEnabled(), "Start Debugger disabled");
				}
			});
			// a port set in the view is stored when the view closes before any connection
			uiLater(new UI() {
				public void run() throws Exception {
					call(view[0], "setServerPortAction");
				}
			});
			// setServerPortAction opens its dialog from the uiLater block, and the dialog is found
			// here by its title.
			final Shell portShell = waitForShell("Set Server Port");
			ui(new UI() {
				public void run() throws Exception {
					((org.eclipse.swt.widgets.Text) controls(portShell, org.eclipse.swt.widgets.Text.class).get(0)).setText(String.valueOf(debugPort));
				}
			});
			press(portShell, "OK");
			waitClosed(portShell);
			ui(new UI() {
				public void run() throws Exception {
					// Hiding the view must store the port typed into the dialog; the view is then
					// shown again for the requests below.
					page().hideView(view[0]);
					checkEquals(new Integer(debugPort), new Integer(CocoonPlugin.getPlugin().getPreferenceStore().getInt(DebugView.VIEW_ID + "socket-server-port")));
					view[0] = (DebugView) page().showView(DebugView.VIEW_ID);
				}
			});
			// hello1 matches the pattern hello*, so the second match is the one that must run.
			debug(view[0], "127.0.0.1:" + httpPort + "/hello1");
			ui(new UI() {
				public void run() throws Exception {
					TreeViewer tree = (TreeViewer) field(view[0], "treeViewer");
					Element root = ((Element) ((org.eclipse.jface.viewers.ITreeContentProvider) tree.getContentProvider()).getElements(tree.getInput())[0]);
					checkEquals("sitemap", root.getName());
					// Index 1 is the hello* match; its generate and serialize statements must
					// carry the marker attribute of processed statements, while the first match's
					// generate must not.
					Element match = (Element) root.element("pipelines").element("pipeline").elements("match").get(1);
					Element generate = match.element("generate");
					check(generate.attribute("sunBowDebuggerMarked") != null, "generate not marked processed: " + root.asXML());
					check(match.element("serialize").attribute("sunBowDebuggerMarked") != null, "serialize not marked processed");
					check(((Element) root.element("pipelines").element("pipeline").elements("match").get(0)).element("generate").attribute("sunBowDebuggerMarked") == null, "statement of the other match marked");
					// Selecting the transform statement makes the stream view show the output at
					// that point, which must contain the paragraph the stylesheet produces from
					// the greeting.
					tree.setSelection(new StructuredSelection(match.element("transform")));
					ITextViewer stream = (ITextViewer) field(page().findView("de.galdenia.prod.sunbow.cocoon.debug.StreamView"), "viewer");
					check(stream.getDocument().get().indexOf("<p>Hello</p>") >= 0, stream.getDocument().get());
				}
			});
			// a second request in the same view, through the other match
			debug(view[0], "127.0.0.1:" + httpPort + "/other");
			ui(new UI() {
				public void run() throws Exception {
					TreeViewer tree = (TreeViewer) field(view[0], "treeViewer");
					Element root = ((Element) ((org.eclipse.jface.viewers.ITreeContentProvider) tree.getContentProvider()).getElements(tree.getInput())[0]);
					// Index 0 is the other match, reached only by the second request, so its
					// serialize marker shows that the same view handled a second run.
					Element match = (Element) root.element("pipelines").element("pipeline").elements("match").get(0);
					check(match.element("serialize").attribute("sunBowDebuggerMarked") != null, "second run not through: " + root.asXML());
					// Closes the current perspective without saving its parts and keeps the page
					// open.
					page().closePerspective(page().getPerspective(), false, false);
				}
			});
			// text before the XML declaration of a message keeps the message whole
			java.lang.reflect.Constructor message = DebugView.class.getClassLoader().loadClass("de.galdenia.prod.sunbow.cocoon.debug.XMLMessage").getDeclaredConstructor(new Class[] { String.class });
			// The constructor is loaded by name through the view's class loader and made
			// accessible; a message with a newline ahead of its XML declaration must still have
			// finished as its content root.
			message.setAccessible(true);
			checkEquals("finished", ((Element) call(message.newInstance(new Object[] { "\n<?xml version=\"1.0\"?><message><finished/></message>" }), "getContentRoot")).getName());
		} finally {
			// The server process is destroyed whatever the outcome, so a failed check doesn't
			// leave it running.
			server.destroy();
		}
	}

	/** Starts the debugger on the URL through the Start dialog */
	private static void start(final DebugView view, String url) throws Exception {
		uiLater(new UI() {
			public void run() throws Exception {
				call(view, "startServerAction");
			}
		});
		// The Start dialog appears only once the action runs; the URL is entered and added before
		// Start is pressed, and the dialog must then close.
		Shell shell = waitForShell("Start Cocoon Debugger");
		fill(shell, "URL", url);
		press(shell, "Add");
		press(shell, "Start");
		waitClosed(shell);
	}

	/** Starts the debugger on the URL and steps with Next Statement until the run finishes */
	private static void debug(final DebugView view, String url) throws Exception {
		start(view, url);
		// it stops on the first statement: Next Statement is enabled
		for (int i = 0; i < 100 && !(flag(view, "debugStarted") && flag(view, "traceMode")); i++)
			Thread.sleep(100);
		// The wait above polls at most 100 times every 100 ms, about 10 s; if the flags are not
		// both set by then, the run fails here.
		check(flag(view, "debugStarted") && flag(view, "traceMode"), "the debugger did not stop on " + url);
		// Next Statement, each time the last message is shown
		for (int i = 0; i < 30 && flag(view, "serverStarted"); i++) {
			// The message count before the step lets the wait below see that the step produced a
			// new message.
			int read = ((Integer) field(view, "messageCount")).intValue();
			ui(new UI() {
				public void run() throws Exception {
					// as the menu does: not once the run has finished
					if (((org.eclipse.jface.action.Action) field(view, "actNextMessage")).isEnabled())
						call(view, "nextMessageAction");
				}
			});
			// Waits up to 150 polls of 100 ms, about 15 s, until the count changes or the run
			// ends.
			for (int w = 0; w < 150 && flag(view, "serverStarted") && ((Integer) field(view, "messageCount")).intValue() == read; w++)
				Thread.sleep(100);
		}
		// After the stepping loop the run must have finished, otherwise the request is reported as
		// unfinished.
		check(!flag(view, "serverStarted"), "the run of " + url + " did not finish");
	}

	private static int freePort() throws Exception {
		// Port 0 on the loopback address lets the system choose a free port; the socket is closed
		// right away so the number can be handed to another listener.
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public void testPoolEditorsWriteAttributesAndSave() throws Exception {
		IProject p = project("j17");
		IFile xmap = file(p, "sitemap.xmap", SITEMAP);
		// The named editor is given because opening an .xmap file without an id yields the tree
		// editor used in the later tests.
		final AbstractPoolableEditor editor = (AbstractPoolableEditor) open(xmap, "de.galdenia.prod.sunbow.cocoon.editors.PoolableEditorXmap");
		ui(new UI() {
			public void run() throws Exception {
				Document doc = (Document) field(editor, "xmlDocument");
				Element generator = doc.getRootElement().element("components").element("generators").element("generator");
				// The attribute is added straight to the editor's dom4j document, and selecting
				// the node must load it into the form: 8 as pool-max and generators as the group.
				generator.addAttribute("pool-max", "8");
				((TreeViewer) field(editor, "treeView")).setSelection(new StructuredSelection(generator));
				checkEquals("8", editor.getpoolMax());
				checkEquals("generators", editor.getGroup());
				((org.eclipse.swt.widgets.Text) field(editor, "poolMax")).setText("16");
				// A synthetic event naming the Update button is passed in place of a click; it
				// must write 16 to the selected generator and mark the editor dirty.
				editor.widgetSelected(event((org.eclipse.swt.widgets.Widget) field(editor, "cmdUpdate")));
				checkEquals("16", generator.attributeValue("pool-max"));
				check(editor.isDirty(), "not dirty");
				((org.eclipse.swt.widgets.Text) field(editor, "poolMax")).setText("32");
				// Update All must reach components in other groups too: the serializer gets 32 and
				// pool-blocking false, while the pipelines section is left alone.
				editor.widgetSelected(event((org.eclipse.swt.widgets.Widget) field(editor, "cmdUpdateAll")));
				Element serializer = doc.getRootElement().element("components").element("serializers").element("serializer");
				checkEquals("32", serializer.attributeValue("pool-max"));
				checkEquals("false", serializer.attributeValue("pool-blocking"));
				// pipelines is no component group
				check(doc.getRootElement().element("pipelines").element("pipeline").attribute("pool-max") == null, "pipeline changed");
				// Saving writes the changed document back to the workspace file, which is read
				// below.
				editor.doSave(null);
			}
		});
		String saved = new String(xmap.getContents().readAllBytes());
		check(saved.indexOf("pool-max=\"32\"") >= 0, saved);

		// cocoon.xconf: the group of the selected component
		IFile xconf = file(p, "cocoon.xconf", "<cocoon><xml-parser class=\"P\"/><xslt-processor class=\"X\"/><datasources><jdbc name=\"db\"/></datasources></cocoon>");
		final AbstractPoolableEditor conf = (AbstractPoolableEditor) open(xconf, "de.galdenia.prod.sunbow.cocoon.editors.PoolableEditorXconf");
		ui(new UI() {
			public void run() throws Exception {
				Document doc = (Document) field(conf, "xmlDocument");
				((TreeViewer) field(conf, "treeView")).setSelection(new StructuredSelection(doc.getRootElement().element("xml-parser")));
				((org.eclipse.swt.widgets.Text) field(conf, "poolMax")).setText("4");
				conf.widgetSelected(event((org.eclipse.swt.widgets.Widget) field(conf, "cmdUpdateGroup")));
				checkEquals("4", doc.getRootElement().element("xslt-processor").attributeValue("pool-max"));
				check(doc.getRootElement().element("datasources").element("jdbc").attribute("pool-max") == null, "other group changed");
			}
		});
		// the xconf page's categories: Restore Defaults empties the list
		final Shell prefs = openPreferences("de.galdenia.prod.sunbow.cocoon.editors.PoolableEditorPreferencePageXconf");
		// Adding datasources to the first list on the page gives Restore Defaults an entry to
		// clear; the count must then be 0.
		final org.eclipse.swt.widgets.List[] categories = new org.eclipse.swt.widgets.List[1];
		ui(new UI() {
			public void run() {
				categories[0] = (org.eclipse.swt.widgets.List) controls(prefs, org.eclipse.swt.widgets.List.class).get(0);
				categories[0].add("datasources");
			}
		});
		press(prefs, "Restore Defaults");
		ui(new UI() {
			public void run() {
				checkEquals(new Integer(0), new Integer(categories[0].getItemCount()));
			}
		});
		// Cancel closes the page without accepting the changes made on it.
		press(prefs, "Cancel");
	}

	private static org.eclipse.swt.events.SelectionEvent event(org.eclipse.swt.widgets.Widget widget) {
		// The SelectionEvent is built from a plain SWT Event; only the widget is set and the other
		// fields keep their defaults.
		org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
		e.widget = widget;
		return new org.eclipse.swt.events.SelectionEvent(e);
	}

	public void testLogLevelEditorSetsLevelsAndSaves() throws Exception {
		// core is INFO with a WARN child, sitemap is ERROR, and the non-ASCII category name checks
		// the encoding of the save.
		final IFile logkit = file(project("j18"), "conf/logkit.xconf", "<logkit><categories><category name=\"core\" log-level=\"INFO\"><category name=\"sub\" log-level=\"WARN\"/></category><category name=\"sitemap\" log-level=\"ERROR\"/><category name=\"gr\u00fcn\" log-level=\"INFO\"/></categories></logkit>");
		final IEditorPart editor = open(logkit, null);
		// Opened without an editor id, so the file name alone must select the log level editor.
		check(editor instanceof LogLevelEditor, "logkit.xconf opened with " + editor);
		ui(new UI() {
			public void run() throws Exception {
				TreeViewer tree = (TreeViewer) field(editor, "treeView");
				Document doc = (Document) field(editor, "xmlDocument");
				Element core = doc.getRootElement().element("categories").element("category");
				tree.setSelection(new StructuredSelection(core));
				// Action 3 must change only the selected category, INFO to DEBUG, leaving its WARN
				// child as it was; action 12 must set WARN on core and also on the sitemap
				// category, which was ERROR.
				runAction(editor, 3);
				checkEquals("DEBUG", core.attributeValue("log-level"));
				checkEquals("WARN", core.element("category").attributeValue("log-level"));
				runAction(editor, 12);
				checkEquals("WARN", core.attributeValue("log-level"));
				checkEquals("WARN", ((Element) doc.getRootElement().element("categories").elements().get(1)).attributeValue("log-level"));
				// names compared by value
				((LogLevelEditor) editor).changeAll(doc.getRootElement(), 1, new String("category"), "log-level");
				checkEquals("INFO", core.attributeValue("log-level"));
				check(editor.isDirty(), "not dirty");
				editor.doSave(null);
			}
		});
		byte[] bytes = logkit.getContents().readAllBytes();
		// The bytes are decoded as ISO-8859-1, so the ü reads back correctly only if it was
		// written in that single-byte encoding.
		String saved = new String(bytes, "ISO-8859-1");
		// No ERROR may remain, since action 12 replaced it on the sitemap category.
		check(saved.indexOf("log-level=\"ERROR\"") < 0, saved);
		check(saved.indexOf("name=\"gr\u00fcn\"") >= 0, "not written in the declared ISO-8859-1: " + saved);
		// a save that fails leaves the editor dirty
		ui(new UI() {
			public void run() throws Exception {
				// One more change makes the editor dirty before the failing save.
				runAction(editor, 3);
			}
		});
		File folder = logkit.getParent().getLocation().toFile();
		// Deleting the file and then its now empty conf folder on disk makes the next save fail.
		new File(folder, "logkit.xconf").delete();
		folder.delete();
		uiLater(new UI() {
			public void run() {
				editor.doSave(null);
			}
		});
		// The failed save must report through an Error dialog, and the editor must stay dirty
		// afterwards.
		press(waitForShell("Error"), "OK");
		check(editor.isDirty(), "a failed save reported as saved");
	}

	private static void runAction(Object editor, int id) throws Exception {
		// runAction is looked up on LogLevelEditor and made accessible before invocation; the id
		// is boxed for the reflective call.
		java.lang.reflect.Method m = LogLevelEditor.class.getDeclaredMethod("runAction", new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(editor, new Object[] { new Integer(id) });
	}

	public void testUnparsableLogkitShowsTheMessage() throws Exception {
		// An unclosed document that can't be parsed; opening it must bring up an Error dialog,
		// which is confirmed.
		IFile logkit = file(project("j18b"), "logkit.xconf", "<logkit><categories>");
		final IFile f = logkit;
		uiLater(new UI() {
			public void run() throws Exception {
				IDE.openEditor(page(), f);
			}
		});
		press(waitForShell("Error"), "OK");
	}

	public void testTreeEditorEditsWithChoicesFromBothSitemaps() throws Exception {
		IProject p = project("j19");
		// The parent differs from SITEMAP only in naming its generator directory, so the two
		// sitemaps together offer file and directory.
		file(p, "parent.xmap", SITEMAP.replace("name=\"file\" src=\"FileGenerator\"", "name=\"directory\" src=\"DirectoryGenerator\""));
		file(p, "hello.xml", "<greeting/>");
		IFile xmap = file(p, "sitemap.xmap", SITEMAP);
		// The persistent property links the edited sitemap to parent.xmap, where the extra choice
		// comes from.
		PluginBase.setPersistentProperty(CocoonPlugin.getPlugin(), xmap, "parent-sitemap", "parent.xmap");
		final TreeEditor editor = (TreeEditor) open(xmap, null);
		final XMLContentProvider content = (XMLContentProvider) field(editor, "content");
		final Element[] generate = new Element[1];
		ui(new UI() {
			public void run() throws Exception {
				Element match = (Element) content.getDocument().getRootElement().element("pipelines").element("pipeline").elements("match").get(1);
				generate[0] = match.element("generate");
				TreeViewer view = (TreeViewer) field(editor, "view");
				view.setSelection(new StructuredSelection(generate[0]));
			}
		});
		uiLater(new UI() {
			public void run() {
				editor.editElement();
			}
		});
		final Shell shell = waitForShell("Edit attributes");
		ui(new UI() {
			public void run() {
				java.util.ArrayList combos = controls(shell, Combo.class);
				Combo type = (Combo) combos.get(0);
				// The first combo must list an empty choice, then file from this sitemap and
				// directory from the parent, in that order.
				checkEquals("[, file, directory]", java.util.Arrays.asList(type.getItems()).toString());
				type.setText("directory");
			}
		});
		press(shell, "OK");
		waitClosed(shell);
		// OK must write the chosen type onto the generate element and mark the editor dirty; after
		// saving, the file must hold it.
		checkEquals("directory", generate[0].attributeValue("type"));
		check(editor.isDirty(), "not dirty");
		ui(new UI() {
			public void run() {
				editor.doSave(null);
			}
		});
		check(new String(xmap.getContents().readAllBytes()).indexOf("type=\"directory\"") >= 0, "not saved");

		// an empty sitemap opens as the template
		IFile empty = file(p, "empty.xmap", "");
		// An empty file must still open, with a document whose root is sitemap.
		TreeEditor second = (TreeEditor) open(empty, null);
		checkEquals("sitemap", ((XMLContentProvider) field(second, "content")).getDocument().getRootElement().getName());
	}

	public void testTreeEditorAddsAllowedElementsAndKeepsTheRoot() throws Exception {
		IFile xmap = file(project("j19c"), "a.xmap", SITEMAP);
		final TreeEditor editor = (TreeEditor) open(xmap, null);
		final XMLContentProvider content = (XMLContentProvider) field(editor, "content");
		final Element pipeline = content.getDocument().getRootElement().element("pipelines").element("pipeline");
		ui(new UI() {
			public void run() throws Exception {
				((TreeViewer) field(editor, "view")).setSelection(new StructuredSelection(pipeline));
			}
		});
		uiLater(new UI() {
			public void run() {
				editor.addElement();
			}
		});
		final Shell shell = waitForShell("New element");
		ui(new UI() {
			public void run() {
				// setSelection on a radio button sends no selection event in SWT, so the listeners
				// are notified by hand for the dialog to react to Append Child.
				Button append = button(shell, "Append Child");
				append.setSelection(true);
				append.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				org.eclipse.swt.widgets.List names = (org.eclipse.swt.widgets.List) controls(shell, org.eclipse.swt.widgets.List.class).get(0);
				// As a child of a pipeline match is offered and generator is not; handle-errors is
				// chosen and must end up as the pipeline's last child.
				check(java.util.Arrays.asList(names.getItems()).contains("match"), "match not offered");
				check(!java.util.Arrays.asList(names.getItems()).contains("generator"), "generator offered in a pipeline");
				names.setSelection(names.indexOf("handle-errors"));
			}
		});
		press(shell, "OK");
		waitClosed(shell);
		checkEquals("handle-errors", ((Element) pipeline.elements().get(pipeline.elements().size() - 1)).getName());
		check(editor.isDirty(), "not dirty");
		// the root can't be deleted
		ui(new UI() {
			public void run() throws Exception {
				((TreeViewer) field(editor, "view")).setSelection(new StructuredSelection(content.getDocument().getRootElement()));
			}
		});
		uiLater(new UI() {
			public void run() {
				editor.deleteElement();
			}
		});
		// Confirming the Delete dialog on the root must leave the root element in place.
		press(waitForShell("Delete"), "OK");
		checkEquals("sitemap", content.getDocument().getRootElement().getName());
	}

	public void testFragmentStoredAndInsertedAgain() throws Exception {
		IFile xmap = file(project("j19d"), "f.xmap", SITEMAP);
		final TreeEditor editor = (TreeEditor) open(xmap, null);
		final XMLContentProvider content = (XMLContentProvider) field(editor, "content");
		final Element match = (Element) content.getDocument().getRootElement().element("pipelines").element("pipeline").elements("match").get(1);
		select(editor, match.element("transform"));
		// an unreadable fragments file is reported, and the dialog starts with an empty list
		java.nio.file.Files.write(CocoonPlugin.getPlugin().getStateLocation().append("SitemapFragments.xml").toFile().toPath(), "<categories>".getBytes());
		uiLater(new UI() {
			public void run() {
				editor.storeFragment();
			}
		});
		// The unreadable fragments file written above makes storeFragment show an Error first; the
		// Store Fragment dialog follows it.
		press(waitForShell("Error"), "OK");
		Shell store = waitForShell("Store Fragment");
		fill(store, "Name", "my transf\u00f6rm");
		// pressLater is used because New Category opens its own dialog, which must be filled and
		// closed before the store dialog goes on.
		pressLater(store, "New Category");
		Shell category = waitForShell("New Category");
		fill(category, "Name", "transforms");
		press(category, "OK");
		waitClosed(category);
		press(store, "OK");
		waitClosed(store);
		String stored = read(CocoonPlugin.getPlugin().getStateLocation().append("SitemapFragments.xml").toFile());
		// Only the ASCII prefix of the name is searched, so the check doesn't depend on how ö was
		// encoded; hello.xsl shows the stored fragment is the selected transform.
		check(stored.indexOf("my transf") >= 0 && stored.indexOf("hello.xsl") >= 0, stored);

		select(editor, match);
		uiLater(new UI() {
			public void run() {
				editor.insertFragment();
			}
		});
		final Shell insert = waitForShell("Insert Fragment");
		ui(new UI() {
			public void run() throws Exception {
				// The shell's data holds its JFace window, the dialog object whose category tree
				// is read here.
				TreeViewer categories = (TreeViewer) field(insert.getData(), "lstCategories");
				categories.expandAll();
				// Categories > transforms > my transform
				org.eclipse.swt.widgets.TreeItem category = categories.getTree().getItem(0).getItem(0);
				// The first child of the new category carries the stored fragment element as its
				// data.
				checkEquals("transforms", category.getText());
				Element fragment = (Element) category.getItem(0).getData();
				checkEquals("my transf\u00f6rm", fragment.attributeValue("name"));
				categories.setSelection(new StructuredSelection(fragment));
				Button append = button(insert, "Append Child");
				append.setSelection(true);
				append.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			}
		});
		press(insert, "Insert");
		waitClosed(insert);
		// Append Child on the match adds a second transform after the serialize statement, so the
		// count is 2 and the last child is a transform.
		checkEquals(new Integer(2), new Integer(match.elements("transform").size()));
		checkEquals("transform", ((Element) match.elements().get(match.elements().size() - 1)).getName());
	}

	private static void select(final TreeEditor editor, final Element element) throws Exception {
		ui(new UI() {
			public void run() throws Exception {
				((TreeViewer) field(editor, "view")).setSelection(new StructuredSelection(element));
			}
		});
	}

	public void testSchemaAllowsNamesByPositionAndMaxOccurs() throws Exception {
		IFile xmap = file(project("j19b"), "s.xmap", SITEMAP);
		TreeEditor editor = (TreeEditor) open(xmap, null);
		XMLContentProvider content = (XMLContentProvider) field(editor, "content");
		Element root = content.getDocument().getRootElement();
		Element components = root.element("components");
		Element pipelines = root.element("pipelines");
		Element generators = components.element("generators");
		Element view = org.dom4j.DocumentHelper.createElement("views");
		Element second = org.dom4j.DocumentHelper.createElement("components");
		// views may stand between components and pipelines, not before components
		check(content.isElementAllowed(view, components, XMLContentProvider.POS_AFTER), "views refused after components");
		check(!content.isElementAllowed(view, components, XMLContentProvider.POS_BEFORE), "views allowed before components");
		// components occurs once
		check(!content.isElementAllowed(second, pipelines, XMLContentProvider.POS_BEFORE), "second components allowed");
		// a generator goes into generators, not into pipelines
		Element generator = generators.element("generator");
		check(content.isElementAllowed(generator, generators, XMLContentProvider.POS_CHILD), "generator refused");
		check(!content.isElementAllowed(generator, pipelines, XMLContentProvider.POS_CHILD), "generator allowed in pipelines");
		// dropping before keeps the order, of the comments too
		org.dom4j.Comment comment = org.dom4j.DocumentHelper.createComment("the pipelines");
		// The comment is inserted right before pipelines in the root's mixed content; the drop
		// must place views between components and pipelines, at element index 1, without moving
		// the comment ahead of components.
		root.content().add(root.content().indexOf(pipelines), comment);
		Element dropped = content.dropElement(view, pipelines, XMLContentProvider.POS_BEFORE, false);
		checkEquals(new Integer(1), new Integer(root.elements().indexOf(dropped)));
		check(root.content().indexOf(comment) > root.content().indexOf(components), "the comment moved: " + root.asXML());
	}
}
