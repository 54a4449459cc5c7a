package de.galdenia.prod.sunbow.log.helper;

import java.util.ArrayList;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts the log table by one column: "Text" in text order, "Number" in number order,
 * "Stacktrace" the rows with a stack trace first.
 */
public class LogSorter extends ViewerSorter {

    private String name = null;

    private int column = 0;

    public LogSorter(String name, int column) {
        this.name = name;
        this.column = column;
    }

    /**
     * The names of the sorters a column can have.
     */
    public static ArrayList getSorter() {
        ArrayList names = new ArrayList();
        names.add("Text");
        names.add("Number");
        return names;
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
        String[] row1 = (String[]) e1;
        String[] row2 = (String[]) e2;
        if ("Stacktrace".equals(name))
            return (row2[row2.length - 1].length() > 0 ? 1 : 0) - (row1[row1.length - 1].length() > 0 ? 1 : 0);
        if ("Number".equals(name))
            return Double.compare(number(row1[column]), number(row2[column]));
        return row1[column].compareTo(row2[column]);
    }

    private static double number(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return Double.MAX_VALUE;
        }
    }
}
