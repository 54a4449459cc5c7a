package de.galdenia.prod.sunbow.cocoon.debug;

import java.util.List;

import org.dom4j.Element;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.IPropertySheetEntryListener;

/**
 * Exposes one dom4j element to the Eclipse property sheet as a read-only entry. Its name is the
 * "name" attribute and its value is the trimmed text. Each "value" child element becomes a nested
 * entry, built fresh on every getChildEntries call. Listener, edit and reset methods do nothing,
 * and getEditor returns null, so nothing can be changed. A null element gives no children and null
 * name and value.
 */
public class StatementPropertySheetEntry implements IPropertySheetEntry {
    private Element element = null;

    public StatementPropertySheetEntry(Element element) {
        this.element = element;
    }

    public void addPropertySheetEntryListener(IPropertySheetEntryListener listener) {
    }

    public void applyEditorValue() {
    }

    public void dispose() {
    }

    public String getCategory() {
        return "Values";
    }

    public IPropertySheetEntry[] getChildEntries() {
        // An empty array, not null, is returned when there is nothing to show.
        IPropertySheetEntry[] res = new IPropertySheetEntry[0];
        if (element == null)
            return res;

        // Only direct children named "value" count. For <values><value
        // name="a">1</value><x/></values>, one child entry "a" = "1" is made.
        List childs = element.elements("value");
        if (childs.size() > 0) {
            res = new IPropertySheetEntry[childs.size()];
            for (int i = 0; i < childs.size(); i++) {
                res[i] = new StatementPropertySheetEntry((Element) childs.get(i));
            }
            return res;
        }

        return res;
    }

    public String getDescription() {
        return null;
    }

    public String getDisplayName() {
        if (element != null)
            return element.attributeValue("name");
        return null;
    }

    public CellEditor getEditor(Composite parent) {
        return null;
    }

    public String getErrorText() {
        return null;
    }

    public String[] getFilters() {
        return null;
    }

    public Object getHelpContextIds() {
        return null;
    }

    public Image getImage() {
        return null;
    }

    /**
     * Mixed content is reduced to its trimmed text, and nested elements do not appear in the
     * value.
     */
    public String getValueAsString() {
        if (element != null)
            return element.getTextTrim();
        return null;
    }

    public boolean hasChildEntries() {
        if (element != null) {
            if (element.elements("value").size() > 0)
                return true;
            return false;
        }
        return false;
    }

    public void removePropertySheetEntryListener(IPropertySheetEntryListener listener) {
    }

    public void resetPropertyValue() {
    }

    public void setValues(Object[] values) {
    }
}
