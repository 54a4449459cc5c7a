/*
 * Shows the whole line and the stack trace of the selected log table row in the viewer's
 * stack-trace area, or clears that area when nothing is selected.
 */
package de.galdenia.prod.sunbow.log.helper;

import de.galdenia.prod.sunbow.log.viewer.LogViewer;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Shows the line and the stack trace of the selected row.
 */
public class LogSelectionChangedListener implements ISelectionChangedListener {

    private LogViewer viewer = null;

    private ArrayList columns = null;

    public LogSelectionChangedListener(LogViewer viewer, ArrayList columns) {
        this.viewer = viewer;
        this.columns = columns;
    }

    public void selectionChanged(SelectionChangedEvent event) {
        // The row holds the column values, then the whole line at index columns.size(), then the
        // trace, so columns must be the list the rows were read with.
        String[] row = (String[]) ((IStructuredSelection) event.getSelection()).getFirstElement();
        if (row == null)
            viewer.setStackTrace("");
        else
            viewer.setStackTrace(row[columns.size()] + "\n" + row[columns.size() + 1]);
    }
}
