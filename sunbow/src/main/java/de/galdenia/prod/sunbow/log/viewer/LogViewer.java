/*
 * An editor that shows a workspace log file as a sortable table, with a read-only text pane below
 * it in a vertical sash. During init it reads the file's persistent "sunBowLogViewerRegex"
 * property, which names the regex format to use. In createPartControl, selectRegex picks that
 * format from LogAssociations, or the default one, and LogReader splits the file into rows using
 * the format's regex and columns. Row selection goes to LogSelectionChangedListener, which
 * receives this editor and can fill the lower pane through setStackTrace. The static count and
 * currentLogSorter fields are shared by every instance of the editor.
 */
package de.galdenia.prod.sunbow.log.viewer;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.log.LogPlugin;
import de.galdenia.prod.sunbow.log.helper.LogContentProvider;
import de.galdenia.prod.sunbow.log.helper.LogLableProvider;
import de.galdenia.prod.sunbow.log.helper.LogReader;
import de.galdenia.prod.sunbow.log.helper.LogSelectionChangedListener;
import de.galdenia.prod.sunbow.log.helper.LogSorter;
import de.galdenia.prod.sunbow.log.helper.LogViewerSortListener;
import de.galdenia.prod.sunbow.log.preferences.LogAssociations;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 *         Log Viewer Editor.
 */
public class LogViewer extends EditorPart {
    /**
     * Assigned only in createLogTable, and only after a format with columns passes the regex
     * result check. Otherwise it stays null, and the Stacktrace column's sort listener uses it
     * when clicked.
     */
    public TableViewer tabViewer = null;

    private IFile logFile = null;

    private Label stackTrace = null;

    private Text txtStackTrace = null;

    private String fileName = null;

    /**
     * The parsed rows from LogReader.read. They become the table input only when not null.
     */
    private ArrayList logFileRows = null;

    private IPreferenceStore prefStore = null;

    private LogAssociations la = null;

    private IEditorInput input = null;

    /**
     * Empty until readProperties runs. selectRegex compares it with each format's "name"
     * attribute.
     */
    private String regex = "";

    /**
     * Overwritten once per column while the table is built, so afterwards it holds the last
     * column's "sorter" value.
     */
    public static String currentLogSorter = "";

    /**
     * A static column index used while building the table. Each LogViewerSortListener receives the
     * value current at its creation, so the columns get 0, 1, 2 and so on.
     */
    public static int count = 0;

    private SashForm sash = null;

    private Composite composite = null;

    /**
     * The Default constructor. Gets the plugin's preference store and creates the
     * LogAssociations
     */
    public LogViewer() {
        this.prefStore = LogPlugin.getPlugin().getPreferenceStore();
        try {
            // If the stored configuration string cannot be turned into associations, the exception
            // is logged and la stays null.
            this.la = new LogAssociations(this.prefStore.getString("LogViewerConfiguration"));
        } catch (Exception e) {
            LogPlugin.log(e);
        }
    }

    public void dispose() {
        super.dispose();

    }

    public void doSave(final IProgressMonitor monitor) {

    }

    public void doSaveAs() {

    }

    public void gotoMarker(final IMarker marker) {

    }

    public void init(final IEditorSite site, final IEditorInput input)
            throws PartInitException {
        try {
            // Refreshes the file when it is out of sync with the file system, so LogReader later
            // reads current contents. Any failure here is swallowed and opening continues.
            if (!((IFileEditorInput) input).getFile().isSynchronized(IResource.DEPTH_ONE)) {
                ((IFileEditorInput) input).getFile().refreshLocal(IResource.DEPTH_ONE,
                        new NullProgressMonitor());
            }
        } catch (Exception e) {

        }

        this.fileName = ((IFileEditorInput) input).getFile().getName();
        this.setSite(site);
        this.setInput(input);
        this.input = input;
        this.setTitle(this.fileName);
        if (input instanceof IFileEditorInput) {
            this.logFile = ((IFileEditorInput) input).getFile();

        }
        this.readProperties();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.part.EditorPart#isDirty()
     */
    public boolean isDirty() {
        return false;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    public void createPartControl(final Composite parent) {
        this.composite = parent;
        // Children are added in order, so the table takes the top of the sash and the text pane
        // the bottom.
        this.sash = new SashForm(parent, SWT.VERTICAL);
        this.createLogTable(this.sash);
        this.createStackTraceView(this.sash);
    }


    private void createLogTable(final SashForm parent) {

        ArrayList formats = this.la.getRegex();
        Element format = this.selectRegex(formats);
        ArrayList tabColumns = null;
        String regex = null;
        // format is null only when no name matches and there is no default regex. tabColumns then
        // stays null and the else branch reports an invalid configuration.
        if (format != null) {
            regex = format.attributeValue("regex");
            tabColumns = this.la.getCols(format.attributeValue("regex"));
        }
        if ((tabColumns != null) && (tabColumns.size() != 0)) {

            LogReader lr = new LogReader();
            this.logFileRows = lr.read(this.logFile, regex, tabColumns);
            
            /*
             * regex counts also the whole Line as a Result!
             * Result-Size must be (columns + 1)!*/
            if (lr.getSize() <= tabColumns.size()){
                // The result count includes the whole-line match. A regex with 3 groups yields 4
                // results, so 3 columns pass (4 > 3) but 4 columns stop here. Returning leaves no
                // table and tabViewer null.
                this.showMessage("The Column count must be smaller or equal to the Regex-Result-Count");
                return;
            }
            
            int style = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
                    | SWT.HIDE_SELECTION | SWT.FULL_SELECTION;
            Table tab = new Table(parent, style);
            GridData gridData = new GridData(GridData.FILL_BOTH);
            gridData.grabExcessVerticalSpace = true;
            gridData.horizontalSpan = 1;
            tab.setLayoutData(gridData);
            tab.setLinesVisible(true);
            tab.setHeaderVisible(true);
            TableColumn c = null;

            Iterator i = tabColumns.iterator();
            while (i.hasNext()) {
                c = new TableColumn(tab, SWT.LEFT);
                Element tmp = (Element) i.next();
                c.setText(tmp.attributeValue("name"));
                c.setWidth(100);
                currentLogSorter = tmp.attributeValue("sorter");
                c.addSelectionListener(new LogViewerSortListener(
                        currentLogSorter, count, this));
                count++;
            }
            // Adds an extra narrow column after the configured ones when the format's "stacktrace"
            // attribute is "true".
            if (format.attributeValue("stacktrace").equals("true")) {
                c = new TableColumn(tab, SWT.LEFT);
                c.setText("Stacktrace");
                c.setWidth(30);

                c.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        // Reads the static count when clicked, not when the listener is created,
                        // so it gets whatever value count holds at that moment.
                        tabViewer.setSorter(new LogSorter("Stacktrace",count));
                    }
                });
            }
            // Resets the shared counter so the next table built starts again at column index 0.
            LogViewer.count = 0;
            this.tabViewer = new TableViewer(tab);
            this.tabViewer.setUseHashlookup(true);
            this.tabViewer.setContentProvider(new LogContentProvider());
            this.tabViewer.setLabelProvider(new LogLableProvider());
            // The listener gets tabColumns so it can relate a selected row to the configured
            // columns.
            this.tabViewer
                    .addSelectionChangedListener(new LogSelectionChangedListener(this,tabColumns));
            if (this.logFileRows != null) {
                this.tabViewer.setInput(this.logFileRows);
            }

        }else{
            this.showMessage("Invalid Configuration. No Columns.");
        }
    }

    private void createStackTraceView(final SashForm parent) {
        this.txtStackTrace = new Text(parent, SWT.MULTI | SWT.WRAP
                | SWT.V_SCROLL | SWT.BORDER);
        this.txtStackTrace.setEditable(false);

    }

    public void setFocus() {

    }


    public void setStackTrace(final String s) {
        // Replaces the whole text of the lower pane. The pane exists only after createPartControl
        // has run.
        this.txtStackTrace.setText(s);

    }

    /**
     * Returns the plugin's preference store.
     */
    protected IPreferenceStore doGetPreferenceStore() {
        return LogPlugin.getPlugin().getPreferenceStore();
    }

    private void readProperties() {

        /*
         * Get Value of the "regex" property
         */
        try {
            IFileEditorInput fileInput = (IFileEditorInput) this.input;
            IFile file = fileInput.getFile();
            // Reads the regex name stored as a persistent property on this file. Any exception is
            // logged and regex keeps its empty default.
            this.regex = PluginBase.getPersistentProperty(LogPlugin.getPlugin(), file,
                    "sunBowLogViewerRegex");

        } catch (Exception e) {
            LogPlugin.log(e);
        }
    }

    /**
     * Selects the configured regex by name, falling back to the default regex.
     */
    private Element selectRegex(final ArrayList al) {

        Iterator i = al.iterator();
        Element tmp = null;
        while (i.hasNext()) {
            tmp = (Element) i.next();
            // The first format whose name equals the stored regex name is returned, so later
            // duplicates with the same name are never chosen.
            if (tmp.attributeValue("name").equals(this.regex)) {

                return tmp;
            }
        }
        // Used when no format name matches, including when the property was never set and regex is
        // still empty.
        tmp = this.la.getDefaultRegex();
        if (tmp != null) {
            return tmp;

        } else {
            return null;
        }
    }
    
    public void showMessage(String message ) {
        // Uses the shell of the parent saved in createPartControl as the dialog's owner.
        MessageDialog.openInformation( this.composite.getShell(), "sunBow LogViewer", message ); 
      }
}
