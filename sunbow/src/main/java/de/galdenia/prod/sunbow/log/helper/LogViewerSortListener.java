/*
 * Sorts the log table by one column when that column's header is clicked, using the column's
 * sorter name and index.
 */
package de.galdenia.prod.sunbow.log.helper;

import de.galdenia.prod.sunbow.log.viewer.LogViewer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A click on a column header sorts the table by that column's sorter.
 */
public class LogViewerSortListener extends SelectionAdapter {

    private String sorter = null;

    private int column = 0;

    private LogViewer viewer = null;

    public LogViewerSortListener(String sorter, int column, LogViewer viewer) {
        this.sorter = sorter;
        this.column = column;
        this.viewer = viewer;
    }

    public void widgetSelected(SelectionEvent e) {
        // Each click sets a new sorter with a fixed order, so a second click on the same header
        // does not reverse the order.
        viewer.tabViewer.setSorter(new LogSorter(sorter, column));
    }
}
