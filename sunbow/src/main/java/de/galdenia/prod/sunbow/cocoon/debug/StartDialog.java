/*
 * A JFace dialog that picks the URL to debug from a user-kept list and chooses whether to open it
 * in a browser. The list, the selected index and the checkbox are loaded from the plugin
 * preference store when the area is built. They are saved back on every close, whether or not the
 * user confirmed. Add is enabled only while the text field holds text. Start is enabled only while
 * a list item is selected. okPressed copies the choice into selectedUrl and openInBrowser for the
 * caller.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;

import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog is used to start the socket server.
 */
public class StartDialog extends Dialog implements ModifyListener, SelectionListener, KeyListener {
    private Text txtUrl = null;
    private Button cmdAddUrl = null;
    private List lstUrl = null;
    private Button chkOpenBrowser = null;

    /**
     * Set only by okPressed. It keeps its default when the dialog is cancelled.
     */
    protected String selectedUrl = null;
    protected boolean openInBrowser = false;

    public StartDialog(Shell parentShell) {
        super(parentShell);
        // Adds resizing to the default dialog shell style.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Start Cocoon Debugger");
    };

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite      comp = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // A 300 by 300 size hint for the dialog area.
        gd.widthHint = 300;
        gd.heightHint = 300;
        comp.setLayoutData(gd);

        // Two columns: the text field and Add button share a row, and the other widgets span both.
        comp.setLayout(new GridLayout(2, false));

        Label lblUrl = new Label(comp, SWT.NONE);
        lblUrl.setText("URL:");
        gd = new GridData();
        gd.horizontalSpan = 2;
        lblUrl.setLayoutData(gd);

        txtUrl = new Text(comp, SWT.BORDER);
        txtUrl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtUrl.addModifyListener(this);

        cmdAddUrl = new Button(comp, SWT.PUSH);
        cmdAddUrl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        cmdAddUrl.setText("&Add");
        cmdAddUrl.addSelectionListener(this);

        // SWT.SINGLE allows at most one selected URL, which okPressed and the Delete key handler
        // rely on.
        lstUrl = new List(comp, SWT.SINGLE | SWT.BORDER);
        gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
        gd.horizontalSpan = 2;
        lstUrl.setLayoutData(gd);
        lstUrl.addSelectionListener(this);
        lstUrl.addKeyListener(this);

        chkOpenBrowser = new Button(comp, SWT.CHECK);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;
        chkOpenBrowser.setLayoutData(gd);
        chkOpenBrowser.setText("Open in &browser");

        // init() runs before the buttons exist, so button state is set later in createButton.
        init();
        return comp;
    }

    private void enable() {
        cmdAddUrl.setEnabled(txtUrl.getText().trim().length() > 0);
        // getButton(OK_ID) is only non-null once createButton has made that button, which is why
        // enable is also called from there.
        getButton(IDialogConstants.OK_ID).setEnabled(lstUrl.getSelectionCount() > 0);
    }

    private void addUrl() {
        String url = txtUrl.getText().trim();
        if (url.startsWith("http://")) {
            url = url.substring(7);
        }
        lstUrl.add(url);
        // The new entry is selected at once, so Start becomes enabled after an Add.
        lstUrl.select(lstUrl.getItemCount() - 1);
        txtUrl.setText("");
        enable();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    public void modifyText(ModifyEvent e) {
        enable();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent e) {
        // A double-click or Enter on a selected list item confirms the dialog directly.
        if (e.widget == lstUrl && lstUrl.getSelectionCount() > 0) {
            okPressed();
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent e) {
        // Any other selection event, such as a list click, just updates the button states.
        if (e.widget == cmdAddUrl) {
            addUrl();
        } else {
            enable();
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButton(org.eclipse.swt.widgets.Composite, int, java.lang.String, boolean)
     */
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        if (id == IDialogConstants.OK_ID) {
            Button res = super.createButton(parent, id, "Start", defaultButton);
            // Start is enabled according to the selection restored by init.
            enable();
            return res;
        } else {
            return super.createButton(parent, id, label, defaultButton);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#close()
     */
    public boolean close() {
        // URLs are joined with tabs. For example, ["a", "b"] becomes "a\tb", and init splits it
        // back.
        StringBuffer urls = new StringBuffer();
        for (int i = 0; i < lstUrl.getItemCount(); i++) {
            urls.append(lstUrl.getItem(i));
            if (i < lstUrl.getItemCount() - 1)
                urls.append("\t");
        }
        IPreferenceStore store = CocoonPlugin.getPlugin().getPreferenceStore();
        store.setValue(this.getClass().getName() + "_urls", urls.toString());
        // getSelectionIndex is -1 when nothing is selected, and init skips such an index.
        store.setValue(this.getClass().getName() + "_selection", lstUrl.getSelectionIndex());
        store.setValue(this.getClass().getName() + "_openbrowser", chkOpenBrowser.getSelection());
        return super.close();
    }

    private void init() {
        IPreferenceStore store = CocoonPlugin.getPlugin().getPreferenceStore();

        String urls = store.getString(this.getClass().getName() + "_urls");
        // StringTokenizer skips empty tokens, so an empty stored string gives an empty list.
        StringTokenizer stz = new StringTokenizer(urls, "\t");
        lstUrl.removeAll();
        while (stz.hasMoreTokens())
            lstUrl.add(stz.nextToken());
        int sel = store.getInt(this.getClass().getName() + "_selection");
        // A stored index with no list items is ignored.
        if (sel >= 0 && lstUrl.getItemCount() > 0)
            lstUrl.setSelection(sel);
        chkOpenBrowser.setSelection(store.getBoolean(this.getClass().getName() + "_openbrowser"));

    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
        // The Delete key removes the selected URL from the list, and the buttons are updated to
        // match.
        if (e.widget == lstUrl && e.character == SWT.DEL && lstUrl.getSelectionCount() > 0) {
            lstUrl.remove(lstUrl.getSelectionIndex());
            enable();
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
     */
    public void keyReleased(KeyEvent e) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed() {
        selectedUrl = lstUrl.getItem(lstUrl.getSelectionIndex());
        openInBrowser = chkOpenBrowser.getSelection();
        super.okPressed();
    }
}
