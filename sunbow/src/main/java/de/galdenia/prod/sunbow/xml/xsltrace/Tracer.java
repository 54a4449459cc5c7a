package de.galdenia.prod.sunbow.xml.xsltrace;

import de.galdenia.prod.sunbow.xml.XMLPlugin;
import de.galdenia.prod.sunbow.xml.XMLUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.transform.TransformerException;

import org.apache.xalan.trace.GenerateEvent;
import org.apache.xalan.trace.SelectionEvent;
import org.apache.xalan.trace.TraceListener;
import org.apache.xalan.trace.TracerEvent;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.dtm.ref.DTMNodeProxy;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.MarkerAnnotation;

/**
 * Der Debugging-Tracer auf das TransformerImpl
 * aus dem Xalan-Framework um einen Debug-VM Tracer
 * zu implementieren.
 * 
 */
public class Tracer implements TraceListener {
	
	/**
	 * das aktuelle Stylesheet
	 */
	private Document xslDocument = null; 
	
	/**
	 * angschalted oder nicht? 
	 */
	private boolean running = false;
	/**
	 * Referenz der TraceView
	 */
	private TraceView traceView = null;
	/**
	 * unsere XMLQuelldatei 
	 */
	private IFile xmlFile = null;
	/**
	 * Unser XSLT Stylesheet bzw. Programm 
	 */
	private IFile xslFile = null;
	/**
	 * das Xalan Transformer Objekt (hier gibts
	 * den Trace Listener etc pp =)
	 */
	private TransformerImpl xalanTransformer = null;
	/**
	 * Liste der Breakpoints
	 */
	private HashMap breakpoints = null;

	/**
	 * Konstruktor
	 * 
	 * @param xmlFile die XML-Quelldatei
	 * @param xslFile das XSLT-Stylesheet
	 * @param traceView Referenz der TraceView
	 */
	public Tracer (IFile xmlFile, IFile xslFile, TraceView traceView) {
		createDocument(xslFile);
		this.traceView = traceView;
		this.xmlFile = xmlFile;
		this.xslFile = xslFile;
		steps = new ArrayList();
		initSourceView();
		initResultView();
		breakpoints = new HashMap();
	}
	
	/**
	 * Record eines Schrittes: Es gibt 2 Arten:
	 * <ul>
	 * <li> Die Demarkation: Welche XSL Anweisung wird
	 *      bearbeitet
	 * <li> oder eine Generation: Text der von 
	 * 		XSL ausgegeben wird
	 * </ul>
	 * 
	 *
	 */
	private class Step {
		/** Linie im XSL-Programm der Demarkation */
		int line = -1;
		/** Referenz des Knotens im XML-Quelldokument */
		DTMNodeProxy sourceNode = null;
		/** die Generate Information */
		String generate = null;
		
		/** Konstruktor fuer die Demarkation */
		public Step (int line, DTMNodeProxy sourceNode) {
			this.line = line;
			this.sourceNode = sourceNode;
		}
		
		/** Konstruktor fuer das Generate */
		public Step (String generate) {
			this.generate = generate;
		}
	}
	
	/** Liste von Dateneintraegen */
	private ArrayList steps = null;
	/**
	 *  	nur fuer Singlestep und Start:
	 * 		der aktuelle Index von steps
	 */
	private int currentStepIndex = -1; 

	/**
	 * Erstellt das XSLT-Dokument
	 * 
	 */
	private void createDocument(IFile xslFile) {
				
		try {
			StringBuffer sb = new StringBuffer();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader (xslFile.getContents()));
		
			for (int c = reader.read(); c > -1; c = reader.read()) {
				sb.append((char)c);
			}
			reader.close();
		
			xslDocument = new Document(sb.toString());
			
		} catch (Exception e) {
			XMLPlugin.log(e);
			xslDocument = null;
		} 
	}
	
	/**
	 * XSLT-Quelle
	 * @return IDocument
	 */
	public Document getDocument() {
		return xslDocument;
	}
	
	
	/**
	 * Initialisiert ein Trace mit Step() oder Start()
	 */
	private void initTrace() {
		currentStepIndex = -1;
		running = true;
		traceView.enable();
		recordTrace();
		if ( steps.size() > 0) {
			initResultView();
			initSourceView();
		} else { // -> terminate
			traceTerminate();	
		}
	}

	/**
	 * Zu dieser Methode gehen wir wenn der
	 * Debugger anspringt.
	 * 
	 */
	public void traceStart() {
		if (!running ) initTrace();
		
		if ( running ) {
			// suche naechsten Breakpoint, falls einer
			// vorhanden ist
			while ( ++currentStepIndex < steps.size()) { 
				if (isBreakpointLine(((Step)steps.get(currentStepIndex)).line-1)
						|| !existsBreakpoints()) {
					doStep(currentStepIndex, true);
					break;
				} else { // finde Generation
					doStep(currentStepIndex, false);
				}
			}
			
			if (currentStepIndex >= steps.size()) traceTerminate();
		}
	}


	/**
	 * Zu dieser Methode gehen wir wenn der
	 * Debugger abgeschalted werden soll
	 * 
	 */
	public void traceTerminate() {
		running = false;
		steps.clear();
		xalanTransformer = null;
		traceView.enable();
		traceView.setSelectedLine(-1);
		// XML-Quelldokument
		XMLSourceView sv = (XMLSourceView)traceView.
			getSite().getPage().findView(XMLPlugin.TRACE_XMLSOURCEVIEW_ID);
		if ( sv != null ) {
			sv.deselectAll();
		}
	}
	
	
	/**
	 * Zu dieser Methode gehen wir wenn der
	 * Naechste Schritt ausgefuehrt werden soll,
	 * es wird keine Berechnung gemacht, es wurde 
	 * recordTrace() bereits ausgefuehrt
	 * 
	 */
	public void traceStep() {
		if ( ++currentStepIndex < steps.size()) { 
			doStep(currentStepIndex, true);
		} else { // -> terminate
			traceTerminate();
		}
	}
	
	/**
	 * Eigentliche eruege eines Traces start() bzw. step()
	 * 
	 * @param index index des Schrittes in STEPS
	 * @param updateViews nur ergebnis wird generiert
	 */
	private void doStep(int index, boolean updateViews) {
		Step step = (Step)steps.get(index);
		if (step.line > 0 && updateViews) {
			// Aktuelle Linie im Stylesheet
			traceView.setSelectedLine(step.line-1);
			// XML-Quelldokument
			XMLSourceView sv = (XMLSourceView)traceView.
				getSite().getPage().findView(XMLPlugin.TRACE_XMLSOURCEVIEW_ID);
			if ( sv != null ) {
				sv.setSelection(step.sourceNode);
			}
		}
		
		if (step.generate != null ) {
			ResultView rv = (ResultView)traceView.
				getSite().getPage().findView(XMLPlugin.TRACE_RESULTVIEW_ID);
			if ( rv != null ) {
				rv.append(step.generate);
			}
		}		
	}
	
	/**
	 * Recorded einen Trace, es wird die 
	 * gesamte Transformation vollzogen
	 * und nur die Information der
	 * Listener aufgezeichnet:
	 * <ul>
	 * <li> TraceListener
	 * <li> GenerateEvent
	 * </ul>
	 * 
	 *
	 */
	private void recordTrace() {
		try {
			steps.clear();
			XMLUtils.transform(xmlFile, xslFile, this);
		} catch (Exception e) {
			XMLPlugin.log(e);
		} 
	}

		
	public void generated (GenerateEvent event) {
		String gen = null;
		
		switch (event.m_eventtype) {
			case GenerateEvent.EVENTTYPE_STARTDOCUMENT:
				break;
			case GenerateEvent.EVENTTYPE_ENDDOCUMENT:
				break;
			case GenerateEvent.EVENTTYPE_STARTELEMENT:
				gen = "<" + event.m_name;
				if ( event.m_atts.getLength() > 0 ) {
					for (int i = 0; i < event.m_atts.getLength(); i++) {
						gen += " " + event.m_atts.getLocalName(i)
							+ "=\"" + event.m_atts.getValue(i) + "\"";
					}
				}
				gen += ">";
				break;
			case GenerateEvent.EVENTTYPE_ENDELEMENT:
				gen = "</" + event.m_name + ">";
				break;
			case GenerateEvent.EVENTTYPE_CHARACTERS:
			case GenerateEvent.EVENTTYPE_CDATA:
				gen = new String(event.m_characters, 
					event.m_start, event.m_length);
				break;
			case GenerateEvent.EVENTTYPE_COMMENT:
				break;			
		}
	
		if (gen != null) {
			if (steps.size() > 0) {
				Step step = (Step)steps.get(steps.size()-1);
				if ( step.generate != null ) {
					step.generate += gen;
				} else {
					step.generate = gen;
				}
			} else {
				steps.add(new Step(gen));
			}
		}
	}

	public void selected(SelectionEvent event) 
		throws TransformerException {
	}
	
	public void trace(TracerEvent event) {		
		if (steps.size() > 0) {
			Step step = (Step)steps.get(steps.size()-1);
			if ( event.m_styleNode.getLineNumber() == step.line ) {
				return;
			}
		}
		if ( event.m_styleNode.getLineNumber() > 0 ) {
			steps.add(new Step(event.m_styleNode.getLineNumber(), 
			(DTMNodeProxy)event.m_sourceNode));
		}
	}


	/**
	 * XML Quelldokument initialisieren
	 * 
	 */
	private void initSourceView() {
		XMLSourceView sv = (XMLSourceView)traceView.
			getSite().getPage().findView(XMLPlugin.TRACE_XMLSOURCEVIEW_ID);
		if ( sv != null ) {
			// output made before the first template has no source node
			int i = 0;
			while (i < steps.size() && ((Step)steps.get(i)).sourceNode == null)
				i++;
			if (i < steps.size()) {
				Step first = (Step)steps.get(i);
				// the first step is mostly the document itself, and Xalan has no owner document for it
				sv.setContentProvider(new DOMTreeContent(
					first.sourceNode.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE
						? (org.w3c.dom.Document)first.sourceNode
						: first.sourceNode.getOwnerDocument()));				
			} else {
				sv.init(xmlFile.getName());
			}
		}
	}


	/**
	 * XML Ergebnisdokument initialisieren
	 * 
	 */
	private void initResultView() {
		ResultView rv = (ResultView)traceView.
			getSite().getPage().findView(XMLPlugin.TRACE_RESULTVIEW_ID);
		if ( rv != null ) {
			rv.reset();
		}
	}
	
	
	
	/**
	 * Neuen Breakpoint anlegen
	 * 
	 * @param line zeilennummer in der Datei
	 */
	protected MarkerAnnotation addBreakpoint(int line) {
		MarkerAnnotation mark = null;
		if (breakpoints.get(new Integer(line)) == null) {
			try {
				IMarker marker = xslFile.createMarker(
				XMLPlugin.getPlugin().getBundle().getSymbolicName() + ".Breakpoint");
					marker.setAttribute(IMarker.MESSAGE, 
						"Breakpoint line" + line);
					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
					marker.setAttribute(IMarker.LINE_NUMBER, line);
				mark = addBreakpoint(line, marker);
			} catch (CoreException e) {
				XMLPlugin.log(e);
			}
		}
		return mark;
	}
	
	/**
	 * Neuen Breakpoint anlegen
	 * 
	 * @param line zeilennummer in der Datei
	 * @param marker Marker
	 */
	private MarkerAnnotation addBreakpoint(int line, IMarker marker) {
		MarkerAnnotation mark = new MarkerAnnotation(marker);
		breakpoints.put(new Integer(line), mark);
		traceView.enable();
		return mark;
	}
	
	/**
	 * Alle Breakpoints aus Markers 
	 * als MarkerAnnotations anlegen
	 */
	protected void initBreakpoints(IAnnotationModel model) {
		try {
		   IMarker[] markers = xslFile.findMarkers(
					XMLPlugin.getPlugin().getBundle().getSymbolicName() + ".Breakpoint",
					true ,IResource.DEPTH_ONE);
		
			for (int i = 0; i < markers.length; i++) {
				int line = markers[i].getAttribute(IMarker.LINE_NUMBER, 0);
				MarkerAnnotation anno = addBreakpoint(line, markers[i]);
				model.addAnnotation(anno, new Position(xslDocument.
						getLineOffset(line)) );
			}
		} catch (Exception e) {
			XMLPlugin.log(e);
		}
	}
	
	
	/**
	 * Breakpoint entfernen
	 * 
	 * @param line zeilennummer in der Datei
	 */
	protected void removeBreakpoint(int line, IAnnotationModel model) {
		MarkerAnnotation anno = (MarkerAnnotation)breakpoints.remove(new Integer(line));
		if (anno != null ) {
			try {
				model.removeAnnotation(anno);
				anno.getMarker().delete();
				traceView.enable();
			} catch (CoreException e) {
				XMLPlugin.log(e);
			}
		}
	}

	/**
	 * Gibt es in der Liste einen Breakpoint?
	 * 
	 * @param line zeilennummer in der Datei
	 * @return true wenn ja,false wenn nein
	 */
	protected boolean isBreakpointLine(int line) {
		return breakpoints.containsKey(new Integer(line));
	}
	
	/**
	 * Gibt es beliebige und einen 
	 * Breakpoint?
	 * 
	 * @return true wenn ja, false wenn nein
	 */
	protected boolean existsBreakpoints() {
		if (breakpoints.size() > 0) return true;
		else return false;
	}	
 
	/**
	 * Ist der gerade am laufen ?
	 * 
	 */
	protected boolean isRunning() {
		return running;
	}
}
