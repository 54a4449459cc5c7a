package de.galdenia.prod.sunbow.xml.editor;

import de.galdenia.prod.sunbow.core.viewer.xmlsource.ColorManager;
import de.galdenia.prod.sunbow.xml.XMLUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextEditor;

public class XMLEditor extends TextEditor {

	private ColorManager colorManager;

	public XMLEditor() {
		super();
		colorManager = new ColorManager();
		setSourceViewerConfiguration(new XMLConfiguration(colorManager));
		setDocumentProvider(new XMLDocumentProvider());
		 
	}
	public void dispose() {
		colorManager.dispose();
		super.dispose();
	}

	public void doSave(IProgressMonitor progressMonitor) {
		super.doSave(progressMonitor);
		
		IEditorInput in = getEditorInput();
		if (in instanceof IFileEditorInput) {
			IFileEditorInput fileEditorInput = ((IFileEditorInput)in);
			XMLUtils.validate(fileEditorInput.getFile());
		}
	}
	
	protected void createActions() {
		super.createActions();
        setAction("FormatXMLAction", new FormatAction("Format &XML", getSourceViewer()));
        
        addVerifyKeyListener();
	}
	

    protected void editorContextMenuAboutToShow(IMenuManager menu) {
        super.editorContextMenuAboutToShow(menu);
        menu.add(new Separator());
        addAction(menu, "FormatXMLAction");
    }
	
	protected void addVerifyKeyListener() {
        StyledText styledText = getSourceViewer().getTextWidget();

        styledText.addVerifyKeyListener(new VerifyKeyListener() {
            public void verifyKey(VerifyEvent event) {
                if ((event.stateMask == SWT.CONTROL) && (event.keyCode == 0)) {
                    if (event.character == ' ') {
                        ((SourceViewer) getSourceViewer()).doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
                        event.doit = false;
                    }
                } else if ((event.stateMask == (SWT.CONTROL|SWT.SHIFT))
                        && (event.keyCode == 0)
                        && (event.character == '\u0006')) {
                    getAction("FormatXMLAction").run();
                    event.doit = false;
                }
            }
        });
	}
}
