package de.galdenia.prod.sunbow.xml;

import de.galdenia.prod.sunbow.xml.actions.DefaultEntityResolver;
import de.galdenia.prod.sunbow.xml.actions.XMLValidatorErrorHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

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
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLUtils {

    public static boolean validate(IFile file) {
        // Saved before the swap so it can be restored on every exit path, including thrown errors.
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        boolean res = false;

        try {
            try {
                // Old problem markers are cleared before parsing, so only the errors of this run
                // remain.
                file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
                //parse with the plugin's class loader
                Thread.currentThread().setContextClassLoader(
                        XMLPlugin.class.getClassLoader());

                //Instantiate a DefaultEntityResolver in order to have an
                //EntityResolver that uses a Catalog if available.
                DefaultEntityResolver entityResolver = new DefaultEntityResolver(file);

                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                //external entities are not resolved; the DOCTYPE is still read
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                //Set this factory to validate if there is an existing Catalog for the 
                //file and validation is set in the file.
                if (entityResolver.hasCatalog() && hasDoctype(file, entityResolver))
                    parserFactory.setValidating(true);

                SAXParser parser = parserFactory.newSAXParser();
                XMLReader xmlreader = parser.getXMLReader();
                // The catalog resolver is only attached when validating, and otherwise entities go
                // through the parser's own lookup.
                if (parserFactory.isValidating())
                    xmlreader.setEntityResolver(entityResolver);
                xmlreader.setContentHandler(new DefaultHandler());
                xmlreader.setErrorHandler(new XMLValidatorErrorHandler(file));
                // The parse works on the file location on disk, so unsaved editor contents are not
                // seen.
                xmlreader.parse("file:" + file.getLocation().toString());
                // Stays false if the parse throws, so a fatal error from the error handler path
                // yields false.
                res = true;
            } catch (Exception e) {
                addErrorMarker(e, file, null);
            }
        } catch (Throwable e) {
            //ignored
        }
        // This runs after both catch blocks, so the context class loader is restored even when an
        // Error is thrown.
        Thread.currentThread().setContextClassLoader(threadClassLoader);
        return res;
    }

    private static boolean hasDoctype(IFile file, DefaultEntityResolver entityResolver) {
        boolean commentopen = false;
        boolean tagopen = false;
        try {
            InputStream is = file.getContents();
            StringBuffer sb = new StringBuffer();
            int c = is.read();

            // Stops on end of stream (-1) and also on a NUL byte, because the test is greater than
            // zero.
            while (c > 0) {
                // Bytes are cast straight to char, so a multi-byte encoding only matches ASCII
                // markup such as "<!DOCTYPE".
                sb.append((char) c);
                //Search for comments and ignore them
                if (sb.toString().endsWith("<!--"))
                    commentopen = true;
                if (sb.toString().endsWith("-->"))
                    commentopen = false;
                //We have a valid DOCTYPE if the string ends with <!DOCTYPE and there 
                //is no open comment                
                if (!commentopen && sb.toString().endsWith("<!DOCTYPE"))
                    return true;
                //If we have something within a tag (e.g.: attributes) 
                //we can assume a missing doctype        
                if (Character.isLetter((char) c) && tagopen)
                    return false;
                //If we found an opening tag and the current char is no letter
                //then we can assume that we are at the tagname and the char is 
                //one of a character for a possible doctype.
                tagopen = false;
                // "<!" and "<?" keep scanning because '!' and '?' are not letters.
                if (sb.toString().endsWith("<"))
                    tagopen = true;
                c = is.read();
            }
        } catch (Exception e) {
            //unreadable contents count as no doctype
        }
        return false;
    }

    public static boolean transform(IFile xmlFile, IFile xslFile, String outputFile) {
        return transform(xmlFile, xslFile, outputFile, null);
    }

    public static boolean transform(IFile xmlFile, IFile xslFile, TraceListener listener) {
        String tmpOutput = new File(System.getProperty("java.io.tmpdir"), "sunbow.out").getPath();
        return transform(xmlFile, xslFile, tmpOutput, listener);
    }

    public static boolean transform(
            IFile xmlFile,
            IFile xslFile,
            String outputFile,
            TraceListener listener) {

        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        boolean res = false;
        FileOutputStream out = null;

        try {
            try {
                xmlFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
                xslFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
                //transform with the plugin's class loader
                Thread.currentThread().setContextClassLoader(
                        XMLPlugin.class.getClassLoader());

                //Transformation
                TransformerFactory tFactory = TransformerFactory.newInstance();
                StreamSource xslSource = new StreamSource(xslFile.getContents());
                // The system id lets relative includes and imports in the stylesheet resolve
                // against its own folder.
                xslSource.setSystemId(xslFile.getLocation().toString());
                Transformer transformer = tFactory.newTransformer(xslSource);
                //write the output in the platform's default encoding
                transformer.setOutputProperty(OutputKeys.ENCODING, System.getProperty("file.encoding"));
                // The trace listener is only used with Xalan's transformer, and any other
                // implementation runs untraced.
                out = new FileOutputStream(outputFile);
                if (transformer instanceof TransformerImpl && listener != null) {
                    ((TransformerImpl) transformer).getTraceManager().addTraceListener(listener);
                    ((TransformerImpl) transformer).transform(
                            new StreamSource(xmlFile.getContents()),
                            new StreamResult(out),
                            false);
                } else {
                    transformer.transform(
                            new StreamSource(xmlFile.getContents()),
                            new StreamResult(out));
                }
                res = true;
            } catch (Exception e) {
                addErrorMarker(e, xmlFile, xslFile);
            }
        } catch (Throwable e) {
            //ignored
        }
        // the output file is closed after a failed transformation too
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
            //ignored
        }
        Thread.currentThread().setContextClassLoader(threadClassLoader);
        return res;
    }

    public static void addErrorMarker(Throwable e, IFile xmlFile, IFile xslFile) {
        // Wrapper exceptions add no marker themselves, only their cause does; a transform error
        // with no cause is marked itself, on the line of its locator.
        if (e instanceof TransformerException && ((TransformerException) e).getCause() != null) {
            addErrorMarker(((TransformerException) e).getCause(), xmlFile, xslFile);
            return;
        }

        try {
            IFile file = xmlFile;
            if (e instanceof SAXParseException
                    && xslFile != null
                    && ((SAXParseException) e).getSystemId() != null
                    && ((SAXParseException) e).getSystemId().endsWith(xslFile.getName())) {
                file = xslFile;
            }
            int lineNumber = 0;
            if (e instanceof SAXParseException) {
                lineNumber = ((SAXParseException) e).getLineNumber();
            }
            if (e instanceof TransformerException && ((TransformerException) e).getLocator() != null) {
                lineNumber = ((TransformerException) e).getLocator().getLineNumber();
            }

            HashMap props = new HashMap();
            props.put(IMarker.MESSAGE, e.getLocalizedMessage());
            props.put(IMarker.SEVERITY, new Integer(IMarker.SEVERITY_ERROR));
            if (lineNumber > 0)
                props.put(IMarker.LINE_NUMBER, new Integer(lineNumber));
            // Transient markers are not saved with the workspace.
            props.put(IMarker.TRANSIENT, Boolean.TRUE);

            MarkerUtilities.createMarker(file, props, XMLPlugin.getPlugin().getBundle().getSymbolicName()
                    + ".XMLProblem");
        } catch (Exception ex) {
            XMLPlugin.log(ex);
        }
    }
}
