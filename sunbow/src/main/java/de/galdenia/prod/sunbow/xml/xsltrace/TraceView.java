/*
 * Read-only source viewer for stepping through an XSL trace. setInput creates a Tracer for the
 * file pair, shows its document with a fresh annotation model and loads its breakpoints. Toolbar
 * and menu actions forward start, step and terminate to that Tracer, and the breakpoint actions
 * add or remove a marker at the caret line. setSelectedLine highlights the current line and
 * restores the previous one. Breakpoint actions are re-enabled on input, breakpoint edits, mouse
 * presses and key presses.
 */
package de.galdenia.prod.sunbow.xml.xsltrace;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.MarkerAnnotation;

public class TraceView extends ViewPart implements MouseListener, KeyListener {
    private SourceViewer view = null;
    /**
     * Null until setInput; every enablement check tests it, so all actions stay disabled before a
     * trace exists.
     */
    Tracer tracer = null;
    /**
     * Line currently highlighted, or -1 for none; setSelectedLine resets its style before
     * highlighting another.
     */
    private int lastLineSelected = -1;
    
    private Action startAction = null;
    private Action terminateAction = null;
    private Action stepAction = null;
    private Action addBreakpointAction = null;
    private Action removeBreakpointAction = null;
    
    
    public void createPartControl(Composite parent) {
        parent.setLayout(new FillLayout());
        // The 10-pixel vertical ruler shows annotations such as breakpoint markers.
        view = new SourceViewer(parent, new VerticalRuler(10), SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        // Mouse and key listeners refresh the breakpoint actions as the user moves around the
        // text.
        view.getTextWidget().addMouseListener(this);
        view.getTextWidget().addKeyListener(this);
        
        createActions();
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
		mgr.add(startAction);
		mgr.add(stepAction);
		mgr.add(terminateAction);
		mgr.add(addBreakpointAction);
		mgr.add(removeBreakpointAction);
		
		IMenuManager menuMgr = getViewSite().getActionBars().getMenuManager();
		menuMgr.add(startAction);
		menuMgr.add(stepAction);
		menuMgr.add(terminateAction);
		menuMgr.add(new Separator());
		menuMgr.add(addBreakpointAction);
		menuMgr.add(removeBreakpointAction);
		// nothing to trace until StartAction sets the input
		enable();
		// With no tracer both breakpoint actions are disabled as well.
		enableBreakpointActions();
    }

    public void setFocus() {
        view.getControl().setFocus();
    }

    public void setInput(IFile xmlFile, IFile xslFile) {
        setTitle("XSL Trace: " + xslFile.getName());
		tracer = new Tracer(xmlFile, xslFile, this);
        // A new annotation model per input means markers from the previous trace are dropped.
        view.setDocument(tracer.getDocument(), new AnnotationModel());
        view.showAnnotations(true);
        // Reset because the old highlighted line belongs to the previous document.
        lastLineSelected = -1;
        enable();
        // Breakpoints are loaded only after the model is attached, since they go into the viewer's
        // annotation model.
        tracer.initBreakpoints(view.getAnnotationModel());
        enableBreakpointActions();
    }

    public void dispose() {
    	super.dispose();
    }
    
    private void createActions() {
 		startAction = new Action("Start/Resume", XMLPlugin.createImageDescriptor("icons/trace_start.gif")) {
 			public void run() {
				tracer.traceStart();
			}
		};
		startAction.setToolTipText("Start/Resume");
 		
		terminateAction = new Action("Terminate", XMLPlugin.createImageDescriptor("icons/trace_terminate.gif")) {
 			public void run() {
				tracer.traceTerminate();
			}
		};
		terminateAction.setToolTipText("Terminate");
 		 		
		stepAction = new Action("Step", XMLPlugin.createImageDescriptor("icons/trace_step.gif")) {
			public void run() {
				tracer.traceStep();
			}
		};
		stepAction.setToolTipText("Step");
 		
		addBreakpointAction = new Action("Add Breakpoint", XMLPlugin.createImageDescriptor("icons/breakpoint.gif")) {
			public void run() {
				addBreakpoint();
			}
		};
		addBreakpointAction.setToolTipText("Add Breakpoint");
 		
		removeBreakpointAction = new Action("Remove Breakpoint", XMLPlugin.createImageDescriptor("icons/remove-breakpoint.gif")) {
			public void run() {
				removeBreakpoint();
			}
		};
		removeBreakpointAction.setToolTipText("Remove Breakpoint");
    }
    
    protected void enable() {
		// Start is enabled while not running, or while running if breakpoints exist; e.g. running
		// with no breakpoints leaves only step and terminate enabled.
		startAction.setEnabled(tracer != null && (tracer.existsBreakpoints() || !tracer.isRunning()));
		stepAction.setEnabled(tracer != null && tracer.isRunning());
		terminateAction.setEnabled(tracer != null && tracer.isRunning());
    }
    
    public void setSelectedLine(int line) {
        try {
            if(lastLineSelected >= 0) {
                view.getTextWidget()
                					.setStyleRange(new StyleRange(view.getDocument().getLineOffset(lastLineSelected),
																  view.getDocument().getLineLength(lastLineSelected), null, null));
            }
            if(line >= 0) {
                view.getTextWidget()
                					.setStyleRange(new StyleRange(view.getDocument().getLineOffset(line), 
																  view.getDocument().getLineLength(line), 
                            									  view.getTextWidget().getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT),
																  view.getTextWidget().getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION)));
		        // A zero-length selection at the line start moves the caret there, and true makes
		        // the viewer reveal the line.
		        view.setSelection(new TextSelection(view.getDocument().getLineOffset(line), 0), true);
            }
            
            // Recorded even when negative, so passing -1 clears the highlight and leaves nothing
            // to restore next time.
            lastLineSelected = line;
        } 
        catch(BadLocationException e) {
		    // A line outside the document is logged and lastLineSelected keeps its old value.
		    XMLPlugin.log(e);
        }
    }

	// Breakpoint
	
	final void addBreakpoint() {
		// The breakpoint goes on the caret's start line, counted from zero as IDocument lines are.
		TextSelection sel = (TextSelection)view.getSelection();
		
		// A null result from the tracer leaves the annotation model and actions unchanged.
		MarkerAnnotation mark = tracer.addBreakpoint(sel.getStartLine());
		if(mark != null) {
			// The marker is anchored at the selection offset with zero length.
			view.getAnnotationModel().addAnnotation(mark, new Position(sel.getOffset()));
			enableBreakpointActions();
		}
	}
	
	final void removeBreakpoint() {
		TextSelection sel = (TextSelection)view.getSelection();
		// The tracer gets the annotation model so it can take the marker off itself.
		tracer.removeBreakpoint(sel.getStartLine(), view.getAnnotationModel());
		enableBreakpointActions();
	}
	
	private void enableBreakpointActions() {
		TextSelection sel = (TextSelection)view.getSelection();
		// True only when a tracer exists and the caret line holds a breakpoint; add and remove are
		// then mutually exclusive, and both are disabled without a tracer.
		boolean stat = tracer != null && tracer.isBreakpointLine(sel.getStartLine());
		addBreakpointAction.setEnabled(tracer != null && ! stat);
		removeBreakpointAction.setEnabled(stat);
	}
	
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
	}

	// MouseListener
	
	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
		// Refreshes the breakpoint actions when the user clicks into the text.
		enableBreakpointActions();
	}

	public void mouseUp(MouseEvent e) {
	}

	// KeyListener
	
	public void keyPressed(KeyEvent e) {
		// Refreshes the breakpoint actions when keys move through the text.
		enableBreakpointActions();
	}

	public void keyReleased(KeyEvent e) {
	}

}
