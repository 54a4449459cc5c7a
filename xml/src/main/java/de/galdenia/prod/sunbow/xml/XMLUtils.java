/*
 * Parses and XSLT-transforms workspace files and reports failures as problem markers on the XML or
 * stylesheet file. Both operations first delete the existing problem markers of the files
 * involved. They also switch the thread's context class loader to the plugin's loader around the
 * JAXP factory calls and restore it afterwards. The transform overloads send output either to a
 * given path or to a fixed file in the temp directory. A TraceListener is attached only when the
 * transformer is a Xalan TransformerImpl. addErrorMarker turns a caught exception into a marker,
 * choosing the file and the line from the exception type.
 */
package de.galdenia.prod.sunbow.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.trace.TraceListener;
import org.apache.xalan.transformer.TransformerImpl;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLUtils {

    public static boolean validate(IFile file) {
        // Saved so it can be restored after the parse, whether it succeeded or not.
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        boolean res = false;
        try {
            try {
                // Old problem markers, including subtypes on all children, are removed first, so
                // only the current result is shown.
                file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
                // JAXP factories find their implementation through the context class loader, so
                // the plugin's loader is installed while they run.
                Thread.currentThread().setContextClassLoader(
                        XMLPlugin.getPlugin().getDescriptor().getPluginClassLoader());
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                SAXParser parser = parserFactory.newSAXParser();
                // DefaultHandler ignores every event, and the factory keeps its defaults, so the
                // result depends only on whether parsing throws.
                parser.parse(file.getLocation().toString(), new DefaultHandler());
                res = true;
            } catch (Exception e) {
                addErrorMarker(e, file, null);
            }
        } catch (Throwable e) {
        }
        // Reached after both success and failure, because every Throwable is caught above.
        Thread.currentThread().setContextClassLoader(threadClassLoader);
        return res;
    }

    public static boolean transform(IFile xmlFile, IFile xslFile, String outputFile) {
        return transform(xmlFile, xslFile, outputFile, null);
    }

    public static boolean transform(IFile xmlFile, IFile xslFile, TraceListener listener) {
        // Every call writes to the same sunbow.out in java.io.tmpdir, overwriting the previous
        // output.
        String tmpOutput = new File(System.getProperty("java.io.tmpdir"), "sunbow.out").getPath();
        return transform(xmlFile, xslFile, tmpOutput, listener);
    }

    public static boolean transform(IFile xmlFile, IFile xslFile, String outputFile, TraceListener listener) {
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        boolean res = false;
        FileOutputStream out = null;
        try {
            try {
                xmlFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
                xslFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);

                Thread.currentThread().setContextClassLoader(
                        XMLPlugin.getPlugin().getDescriptor().getPluginClassLoader());
                TransformerFactory tFactory = TransformerFactory.newInstance();
                // The stylesheet is read through the workspace file's contents rather than its
                // path.
                StreamSource xslSource = new StreamSource(xslFile.getContents());
                // The system id lets relative references in the stylesheet resolve against its
                // location. It also gives parse errors a system id that addErrorMarker matches
                // against the stylesheet's name.
                xslSource.setSystemId(xslFile.getLocation().toString());
                Transformer transformer = tFactory.newTransformer(xslSource);
                // Output is written in the JVM's file.encoding.
                transformer.setOutputProperty(OutputKeys.ENCODING, System.getProperty("file.encoding"));
                out = new FileOutputStream(outputFile);
                if (transformer instanceof TransformerImpl && listener != null) {
                    ((TransformerImpl) transformer).getTraceManager().addTraceListener(
                            listener);
                    ((TransformerImpl) transformer)
                            .transform(new StreamSource(xmlFile.getContents()), new StreamResult(out), false);
                } else {
                    transformer.transform(new StreamSource(xmlFile.getContents()), new StreamResult(out));
                }
                res = true;
            } catch (Exception e) {
                addErrorMarker(e, xmlFile, xslFile);
            }
        } catch (Throwable e) {
        }
        // The stream is closed after the success and failure paths alike, and an IOException on
        // close is ignored.
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
        }
        // The caller's class loader is put back before returning.
        Thread.currentThread().setContextClassLoader(threadClassLoader);
        return res;
    }

    /**
     * A TransformerException with a cause is unwrapped recursively, so the marker reports the
     * innermost cause. The marker goes on the stylesheet only for a SAXParseException whose system
     * id ends with the stylesheet's name; otherwise it goes on xmlFile.
     */
    public static void addErrorMarker(Throwable e, IFile xmlFile, IFile xslFile) {
        if (e instanceof TransformerException && ((TransformerException) e).getCause() != null) {
            addErrorMarker(((TransformerException) e).getCause(), xmlFile, xslFile);
            return;
        }
        try {
            IFile file = xmlFile;
            if (e instanceof SAXParseException && xslFile != null
                    && ((SAXParseException) e).getSystemId() != null
                    && ((SAXParseException) e).getSystemId().endsWith(xslFile.getName())) {
                file = xslFile;
            }

            int lineNumber = 0;
            if (e instanceof SAXParseException) {
                lineNumber = ((SAXParseException) e).getLineNumber();
                // A SAX line above 2 is reduced by one, for example 5 becomes 4, while 1 and 2
                // stay unchanged.
                if (lineNumber > 2)
                    lineNumber--;
            }
            // A locator on a TransformerException overrides any SAX line number.
            if (e instanceof TransformerException && ((TransformerException) e).getLocator() != null)
                lineNumber = ((TransformerException) e).getLocator().getLineNumber();

            Map props = new HashMap();
            props.put(IMarker.MESSAGE, e.getLocalizedMessage());
            props.put(IMarker.SEVERITY, new Integer(IMarker.SEVERITY_ERROR));
            // A line of 0 or below is left out of the marker.
            if (lineNumber > 0)
                props.put(IMarker.LINE_NUMBER, new Integer(lineNumber));

            // The marker type is the plugin id with ".XMLProblem" appended. Any failure while
            // creating it is only logged.
            MarkerUtilities.createMarker(file, props, XMLPlugin.getPlugin().getDescriptor()
                    .getUniqueIdentifier()
                    + ".XMLProblem");
        } catch (Exception ex) {
            XMLPlugin.log(ex);
        }
    }
}
