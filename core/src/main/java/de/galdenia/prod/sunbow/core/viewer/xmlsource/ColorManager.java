/*
 * Hands out one SWT Color per RGB value, creating it on first request and reusing it afterwards,
 * so all callers share the same instances. dispose releases every cached colour and empties the
 * cache; colours handed out before that must no longer be used.
 */
package de.galdenia.prod.sunbow.core.viewer.xmlsource;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Creates the colours of the XML views once and disposes them with the view
 */
public class ColorManager
{
    public static final RGB DEFAULT = new RGB(0, 0, 0);
    public static final RGB TAG = new RGB(0, 0, 128);
    public static final RGB STRING = new RGB(0, 128, 0);
    public static final RGB COMMENT = new RGB(128, 0, 0);

    private HashMap colors = new HashMap();

    public Color getColor(RGB rgb)
    {
        // The RGB value is the cache key. Display.getCurrent() is only set on a UI thread, so call
        // this from one.
        Color color = (Color) colors.get(rgb);
        if (color == null)
        {
            color = new Color(Display.getCurrent(), rgb);
            colors.put(rgb, color);
        }
        return color;
    }

    public void dispose()
    {
        Iterator i = colors.values().iterator();
        while (i.hasNext())
            ((Color) i.next()).dispose();
        colors.clear();
    }
}
