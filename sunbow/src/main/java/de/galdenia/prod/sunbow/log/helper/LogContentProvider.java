package de.galdenia.prod.sunbow.log.helper;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The rows of the log table (the list LogReader returns).
 */
public class LogContentProvider implements IStructuredContentProvider {

    public Object[] getElements(Object input) {
        return ((ArrayList) input).toArray();
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
