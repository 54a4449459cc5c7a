package de.galdenia.prod.sunbow.log.helper;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * The text of each column of a log row; the column after the format's columns is the
 * Stacktrace column, marked when the entry has one.
 */
public class LogLableProvider extends LabelProvider implements ITableLabelProvider {

    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    public String getColumnText(Object element, int columnIndex) {
        String[] row = (String[]) element;
        if (columnIndex < row.length - 2)
            return row[columnIndex];
        return row[row.length - 1].length() > 0 ? "+" : "";
    }
}
