/*
 * Bundles three radio buttons for the insert position (after, before, append child) inside a
 * titled group and reports the choice as one of the POS_ constants. The composite registers itself
 * on each button and forwards every selection event unchanged to its own listeners, so a listener
 * sees the radio Button as the event widget. Each button is enabled separately through setEnabled,
 * and getSelection reads the buttons' state afresh on every call.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class PositionGroupWidget extends Composite implements SelectionListener {

	/**
	 * Position codes that setEnabled and getSelection both use, and that InsertForm passes in and
	 * reads back.
	 */
	public static final int POS_APPEND = 0;
	public static final int POS_BEFORE = 1;
	public static final int POS_AFTER = 2;
	
	private Button optInsertBefore = null;
	private Button optInsertAfter = null;
	private Button optAppendChild = null;

	private ArrayList selectionListeners = null;

	public PositionGroupWidget(Composite parent, int style) {
		super(parent, style);
		selectionListeners = new ArrayList();
        // FillLayout lets the group fill the whole composite, while the RowLayout keeps the
        // buttons on one row without wrapping.
        setLayout(new FillLayout());
        Group group = new Group(this, SWT.NONE);
        group.setText("Position");
        RowLayout posLayout = new RowLayout();
        posLayout.wrap = false;
        posLayout.justify = false;
        posLayout.pack = true;
        posLayout.marginLeft = 5;
        posLayout.marginTop = 5;
        posLayout.marginRight = 5;
        posLayout.marginBottom = 5;
        posLayout.spacing = 10;
        group.setLayout(posLayout);

		optInsertAfter = new Button(group, SWT.RADIO);
		optInsertAfter.setText("Insert after");
		optInsertAfter.addSelectionListener(this);

        optInsertBefore = new Button(group, SWT.RADIO);
		optInsertBefore.setText("Insert before");
		optInsertBefore.addSelectionListener(this);

		optAppendChild = new Button(group, SWT.RADIO);
		optAppendChild.setText("Append Child");
		optAppendChild.addSelectionListener(this);
	}
	
	/**
	 * An unknown item code is ignored.
	 */
	public void setEnabled(int item, boolean state) {
		switch (item) {
			case POS_APPEND:
				optAppendChild.setEnabled(state);
				break;
			case POS_BEFORE:
				optInsertBefore.setEnabled(state);
				break;
			case POS_AFTER:
				optInsertAfter.setEnabled(state);
				break;
		}
	}
	
	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void widgetDefaultSelected(SelectionEvent event) {
		for (int i = 0; i < selectionListeners.size(); i++)
			((SelectionListener)selectionListeners.get(i)).widgetDefaultSelected(event);
	}

	public void widgetSelected(SelectionEvent event) {
		for (int i = 0; i < selectionListeners.size(); i++)
			((SelectionListener)selectionListeners.get(i)).widgetSelected(event);
	}
	
	/**
	 * Checks append, then after; if neither is selected, including when no button is selected at
	 * all, the result is POS_BEFORE.
	 */
	public int getSelection() {
		if (optAppendChild.getSelection())
			return POS_APPEND;
		if (optInsertAfter.getSelection())
			return POS_AFTER;
		return POS_BEFORE;
	}
	
}
