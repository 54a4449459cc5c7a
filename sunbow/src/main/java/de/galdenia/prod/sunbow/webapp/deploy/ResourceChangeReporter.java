package de.galdenia.prod.sunbow.webapp.deploy;

import de.galdenia.prod.sunbow.webapp.WebAppPlugin;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.runtime.CoreException;

/**
 * Reports changed resources.
 */
public class ResourceChangeReporter implements IResourceChangeListener, IResourceDeltaVisitor, ISaveParticipant {

  /**
   * Handles resource changes reported after a change or a build.
   */
  public void resourceChanged(IResourceChangeEvent event) {
    if (event.getType() == IResourceChangeEvent.POST_CHANGE ||
    		event.getType() == IResourceChangeEvent.POST_BUILD) {
      try {
        event.getDelta().accept(this); 
      } catch (CoreException e) {
        // just log exceptions.
        WebAppPlugin.log(e);
      }
    }
  }

	// Resource has been added/changed/removed.
	public boolean visit(IResourceDelta delta) throws CoreException {
		return WebAppPlugin.getPlugin().getChangedResources().add( delta.getResource(), delta.getKind() );
	}

	
	public void doneSaving(ISaveContext context) {
	}

	public void prepareToSave(ISaveContext context) throws CoreException {
	}

	public void rollback(ISaveContext context) {
	}
	
	/**
	 * The workspace is being saved. Store the list of changed
	 * resources onto disk.
	 */
	public void saving(ISaveContext context) throws CoreException {
		// Request the resource delta.
		context.needDelta();
		
		// full save.
		if ( context.getKind() == ISaveContext.FULL_SAVE ) {
			WebAppPlugin.getPlugin().getChangedResources().store();
		}
	}

	
}
