/*
 * Tests the log viewer editor, its preference and property pages, and the reader and sorters
 * against one small log whose entries start with a number and a level, with a two-line exception
 * after the ERROR entry. configure() adds a format "Simple" to the default configuration and
 * stores its XML under "LogViewerConfiguration" in the log plug-in's store. A file picks its
 * format through the persistent property "sunBowLogViewerRegex". tearDown resets that preference,
 * so the next test starts from the defaults again.
 */
package de.galdenia.prod.sunbow.tests;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ide.IDE;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.log.LogPlugin;
import de.galdenia.prod.sunbow.log.helper.LogReader;
import de.galdenia.prod.sunbow.log.helper.LogSorter;
import de.galdenia.prod.sunbow.log.preferences.LogAssociations;
import de.galdenia.prod.sunbow.log.viewer.LogViewer;

/**
 * J13 the log viewer, J14 its preferences, J15 a log file's format.
 */
public class LogTest extends SunBowTest {

	/**
	 * Three groups give the three columns: for "10 INFO started" they are "10", "INFO" and
	 * "started".
	 */
	static final String REGEX = "^(\\d+) (\\w+) (.*)$";
	/**
	 * Five lines, of which three match REGEX; the exception and its "at" line match nothing and
	 * belong to the ERROR entry before them.
	 */
	static final String LOG = "10 INFO started\n"
		+ "9 ERROR failed\n"
		+ "java.lang.Exception: boom\n"
		+ "\tat A.b(A.java:1)\n"
		+ "11 DEBUG done\n";

	private IPreferenceStore store() {
		return LogPlugin.getPlugin().getPreferenceStore();
	}

	/** The default configuration plus the format "Simple" with three columns and stack traces */
	private LogAssociations configure() throws Exception {
		// Starts from the default string, not the stored value, so formats left by an earlier step
		// don't carry over.
		LogAssociations la = new LogAssociations(store().getDefaultString("LogViewerConfiguration"));
		la.addRegex("Simple", REGEX, "true");
		la.addCol(REGEX, "Time", "Number");
		la.addCol(REGEX, "Level", "Text");
		la.addCol(REGEX, "Message", "Text");
		// Storing the XML is what the viewer and the pages read; building the object alone changes
		// nothing they see.
		store().setValue("LogViewerConfiguration", la.getXML());
		return la;
	}

	private LogViewer open(final IFile f) throws Exception {
		// A one-element array carries the editor out of the anonymous class, which can only use
		// final locals.
		final LogViewer[] viewer = new LogViewer[1];
		ui(new UI() {
			public void run() throws Exception {
				viewer[0] = (LogViewer) IDE.openEditor(page(), f);
			}
		});
		return viewer[0];
	}

	public void tearDown() throws Exception {
		super.tearDown();
		// The preference is reset after super.tearDown has closed the editors and dialogs that
		// still use it.
		store().setToDefault("LogViewerConfiguration");
	}

	public void testLogViewerShowsEntriesStackTracesAndSorts() throws Exception {
		// before anything is configured, the plain default format shows a row a line
		IFile f = file(project("j13"), "app.log", LOG);
		final LogViewer plain = open(f);
		ui(new UI() {
			public void run() {
				// With the plain default format each of the five lines is a row. Closing the
				// editor makes the next open build a new viewer with the new format instead of
				// reusing this one.
				checkEquals(new Integer(5), new Integer(plain.tabViewer.getTable().getItemCount()));
				page().closeAllEditors(false);
			}
		});
		configure();
		// The property must be set before the file is opened, as the viewer picks the format when
		// it opens.
		PluginBase.setPersistentProperty(LogPlugin.getPlugin(), f, "sunBowLogViewerRegex", "Simple");
		final LogViewer viewer = open(f);
		ui(new UI() {
			public void run() throws Exception {
				Table table = viewer.tabViewer.getTable();
				// Three rows: the two exception lines join the ERROR row instead of making rows of
				// their own.
				checkEquals(new Integer(3), new Integer(table.getItemCount()));
				// After the three configured columns the viewer adds a fourth, "Stacktrace".
				checkEquals("Stacktrace", table.getColumn(3).getText());
				// Rows are still in file order here, so row 1 is "9 ERROR failed".
				checkEquals("ERROR", table.getItem(1).getText(1));
				viewer.tabViewer.setSelection(new StructuredSelection(table.getItem(1).getData()), true);
				Text trace = (Text) field(viewer, "txtStackTrace");
				check(trace.getText().indexOf("java.lang.Exception: boom") >= 0, trace.getText());
				// a click on the Time header sorts by number
				table.getColumn(0).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				checkEquals("9", table.getItem(0).getText(0));
				checkEquals("11", table.getItem(2).getText(0));
			}
		});
	}

	public void testTooFewGroupsGivesTheMessage() throws Exception {
		LogAssociations la = new LogAssociations(store().getDefaultString("LogViewerConfiguration"));
		// One group but two columns is the mismatch that makes the viewer show its message.
		la.addRegex("Short", "^(\\d+) .*$", "false");
		la.addCol("^(\\d+) .*$", "Time", "Number");
		la.addCol("^(\\d+) .*$", "Message", "Text");
		store().setValue("LogViewerConfiguration", la.getXML());
		final IFile f = file(project("j13b"), "short.log", LOG);
		PluginBase.setPersistentProperty(LogPlugin.getPlugin(), f, "sunBowLogViewerRegex", "Short");
		// uiLater, because the editor opens a modal dialog that syncExec would wait on, and only
		// this thread can press its OK.
		uiLater(new UI() {
			public void run() throws Exception {
				IDE.openEditor(page(), f);
			}
		});
		press(waitForShell("sunBow LogViewer"), "OK");
	}

	public void testReaderAndSorters() throws Exception {
		// The noise line comes before any matching line, so it makes no row.
		IFile f = file(project("j13c"), "r.log", "noise before\n" + LOG);
		LogAssociations la = configure();
		ArrayList cols = la.getCols(REGEX);
		LogReader reader = new LogReader();
		ArrayList rows = reader.read(f, REGEX, cols);
		checkEquals(new Integer(4), new Integer(reader.getSize()));
		checkEquals(new Integer(3), new Integer(rows.size()));
		// Index 4 of a row holds the trace: the lines following the entry, each ended by a
		// newline. An entry without such lines gets an empty string.
		checkEquals("java.lang.Exception: boom\n\tat A.b(A.java:1)\n", ((String[]) rows.get(1))[4]);
		checkEquals("", ((String[]) rows.get(0))[4]);
		// text order and number order differ on "10" and "9"
		check(new LogSorter("Text", 0).compare(null, rows.get(0), rows.get(1)) < 0, "text order");
		check(new LogSorter("Number", 0).compare(null, rows.get(0), rows.get(1)) > 0, "number order");
		// The Stacktrace sorter puts the ERROR row, which has a trace, before the row without one.
		check(new LogSorter("Stacktrace", 0).compare(null, rows.get(1), rows.get(0)) < 0, "rows with a stack trace first");
		checkEquals("[Text, Number]", LogSorter.getSorter().toString());
	}

	/** Selects the item of the list, as a click does */
	private static void select(org.eclipse.swt.widgets.List list, int index) {
		// SWT's select alone sends no event, so the listeners are notified by hand.
		list.select(index);
		list.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	public void testPreferencePageStoresAndRestoresDefaults() throws Exception {
		configure();
		final Shell shell = openPreferences("de.galdenia.prod.sunbow.log.preferences.LogViewerPreferencePage");
		ui(new UI() {
			public void run() throws Exception {
				// The lists are found in widget-tree order: the first holds the formats, the
				// second the columns of the selected format.
				java.util.List lists = controls(shell, org.eclipse.swt.widgets.List.class);
				org.eclipse.swt.widgets.List formats = (org.eclipse.swt.widgets.List) lists.get(0);
				org.eclipse.swt.widgets.List columns = (org.eclipse.swt.widgets.List) lists.get(1);
				Text regex = (Text) field(currentPage(shell), "txtRegularExpression");
				select(formats, formats.indexOf("Simple"));
				checkEquals(REGEX, regex.getText());
				// columns are removed down to the last one
				select(columns, 0);
				org.eclipse.swt.widgets.Button removeColumn = (org.eclipse.swt.widgets.Button) field(currentPage(shell), "cmdColRemove");
				// Two removals take Simple's three columns down to one, and the remove button is
				// then disabled.
				removeColumn.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				removeColumn.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				checkEquals(new Integer(1), new Integer(columns.getItemCount()));
				check(!removeColumn.isEnabled(), "the last column can be removed");
				// restored defaults show the default format's regex and columns
				button(shell, "Restore Defaults").notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				checkEquals("Plain", formats.getItem(formats.getSelectionIndex()));
				checkEquals("^(.*)$", regex.getText());
				checkEquals("[Line]", java.util.Arrays.asList(columns.getItems()).toString());
				// a new format has no columns: a sorter chosen then changes nothing
				((Text) field(currentPage(shell), "txtRegexName")).setText("New");
				((org.eclipse.swt.widgets.Button) field(currentPage(shell), "cmdRegexName")).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				((Combo) field(currentPage(shell), "cboSorter")).select(1);
				// Combo.select sends no event, so the page's listener is called through
				// reflection. With no columns to sort, the test only requires that it throws
				// nothing.
				call(currentPage(shell), "listenerCboSorter");
				// formats are removed down to the last one
				org.eclipse.swt.widgets.Button removeFormat = (org.eclipse.swt.widgets.Button) field(currentPage(shell), "cmdRegexNameRemove");
				// The formats are now Plain and New; removing index 1 leaves Plain alone.
				select(formats, 1);
				removeFormat.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				checkEquals(new Integer(1), new Integer(formats.getItemCount()));
				check(!removeFormat.isEnabled(), "the last format can be removed");
			}
		});
		// A second Restore Defaults before Apply and Close, so the defaults are what is stored,
		// without Simple.
		press(shell, "Restore Defaults");
		press(shell, "Apply and Close");
		waitClosed(shell);
		LogAssociations stored = new LogAssociations(store().getString("LogViewerConfiguration"));
		check(stored.getRegexByName("Simple") == null, "Restore Defaults kept the added format");
		checkEquals("Plain", stored.getDefaultRegex().attributeValue("name"));

		// a stored configuration that can't be read: the error, then the defaults
		store().setValue("LogViewerConfiguration", "<log>");
		uiLater(new UI() {
			public void run() {
				org.eclipse.ui.dialogs.PreferencesUtil.createPreferenceDialogOn(null, "de.galdenia.prod.sunbow.log.preferences.LogViewerPreferencePage", null, null).open();
			}
		});
		// The error dialog comes first; the preference dialog appears only after it is closed.
		press(waitForShell("Error"), "OK");
		final Shell again = waitForShell("Preferences");
		ui(new UI() {
			public void run() {
				// After the error the page falls back to the defaults, showing only Plain.
				checkEquals("[Plain]", java.util.Arrays.asList(((org.eclipse.swt.widgets.List) controls(again, org.eclipse.swt.widgets.List.class).get(0)).getItems()).toString());
			}
		});
		press(again, "Apply and Close");
		waitClosed(again);
		// Apply and Close stores the defaults in place of the broken value.
		checkEquals("Plain", new LogAssociations(store().getString("LogViewerConfiguration")).getDefaultRegex().attributeValue("name"));
	}

	/** The preference page shown in the preference dialog */
	private static Object currentPage(Shell shell) {
		return ((org.eclipse.jface.preference.PreferenceDialog) shell.getData()).getSelectedPage();
	}

	public void testPropertyPagePicksTheFormat() throws Exception {
		final IFile f = file(project("j15"), "p.log", LOG);
		// a stored configuration that can't be read: the error, then a page without formats
		store().setValue("LogViewerConfiguration", "<log>");
		uiLater(new UI() {
			public void run() {
				org.eclipse.ui.dialogs.PreferencesUtil.createPropertyDialogOn(null, f, "de.galdenia.prod.sunbow.log.preferences.LogViewerPropertyPage", null, null).open();
			}
		});
		press(waitForShell("Error"), "OK");
		press(waitForShell("Properties for p.log"), "Cancel");
		// a format without a name is not offered
		LogAssociations la = configure();
		// A sibling format element is added with a regex but no name attribute.
		la.getRegexByName("Simple").getParent().addElement("format").addAttribute("regex", "^x(.*)$");
		store().setValue("LogViewerConfiguration", la.getXML());
		final Shell shell = openProperties(f, "de.galdenia.prod.sunbow.log.preferences.LogViewerPropertyPage");
		ui(new UI() {
			public void run() {
				Combo combo = (Combo) controls(shell, Combo.class).get(0);
				// The selection is made without an event; the value stored on Apply and Close is
				// checked below.
				combo.select(combo.indexOf("Simple"));
			}
		});
		press(shell, "Apply and Close");
		waitClosed(shell);
		checkEquals("Simple", PluginBase.getPersistentProperty(LogPlugin.getPlugin(), f, "sunBowLogViewerRegex"));
		final LogViewer viewer = open(f);
		ui(new UI() {
			public void run() {
				// Three rows show that the viewer now reads the file with the Simple format chosen
				// on the page.
				checkEquals(new Integer(3), new Integer(viewer.tabViewer.getTable().getItemCount()));
			}
		});
	}
}
