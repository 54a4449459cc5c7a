/*
 * Content-assist processor that proposes element names from CompletionContent for the file in the
 * active editor. It takes the text typed since the last '<' as a filter, asks for matching names,
 * and inserts only the untyped remainder of the chosen name at the cursor.
 */
package de.galdenia.prod.sunbow.xml.editor;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import java.util.ArrayList;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;

public class CompletionProzessor implements IContentAssistProcessor{ 
	
	/**
	 * One instance per processor, so its per-file cache survives across assist requests.
	 */
	private CompletionContent content = null;
	public CompletionProzessor(){
		content = new CompletionContent();
	}

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset) {
		String filter = getFilterPrefix(viewer.getDocument(),documentOffset);
		// The file comes from the workbench's active editor, not from the viewer, with its input
		// cast to IFileEditorInput.
		ArrayList items = content.getCompletitionItems(
			((IFileEditorInput)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput()).getFile(),
			filter);
		ICompletionProposal[] res = new ICompletionProposal[items.size()];
		for (int i=0;i<items.size();i++){
			String item = (String)items.get(i);
			String replace = item;
			if(filter!=null){
				// Drops the already typed part. For example, typed "xs:el" and item "xs:element"
				// give the replacement "ement", which is inserted without replacing anything and
				// leaves the cursor after it.
				replace = item.substring(filter.length());
			}
			res[i] = new CompletionProposal(replace,documentOffset,0,replace.length(),null,item,null,null);
		}
		return res;
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int documentOffset) {
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		// Typing '<' or a prefix colon opens the proposal list automatically.
		return new char[]{'<',':'};
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
	/**
	 * Scans back to the nearest '<', or to the document start if there is none, and returns the
	 * text in between. Returns null right after '<'. For "<xs:el" with the cursor at the end, the
	 * result is "xs:el".
	 */
	private String getFilterPrefix(IDocument doc,int offset){
		try {
			int start = offset-1;
			int length = 0;
			while (start>=0&&doc.getChar(start)!='<'){
				start--;
				length++;
			}
			if (length>0){
				return doc.get(start+1,length );
			} else {
				return null;
			}
			
		} catch (BadLocationException e){
			XMLPlugin.log(e);
		}
		return null;
	}
}
