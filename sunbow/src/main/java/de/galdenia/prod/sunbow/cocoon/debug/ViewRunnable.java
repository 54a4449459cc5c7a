/*
 * Carries one DebugView call onto the SWT UI thread. The socket thread sets an operation code,
 * then passes this object to Display.asyncExec.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

/**
 * Is used to perform a view method in the UI thread.
 */  
public class ViewRunnable implements Runnable {
	protected static final int OP_NEW_CONNECTION = 1;
	protected static final int OP_NEW_MESSAGE = 2;
	/**
	 * The value 4 is matched as is by run(); code 3 is not used.
	 */
	protected static final int OP_SOCKET_ERROR = 4;
	
	private DebugView view = null;
	private int nextOpperation = -1;
	
	protected ViewRunnable(DebugView view) {
		this.view = view;
	}
	
	protected void setNextOpperation(int opperation) {
		nextOpperation = opperation;
	}
	
	public void run() {
		switch(nextOpperation) {
			case OP_NEW_CONNECTION:
				view.newConnection();
				break;
			case OP_NEW_MESSAGE:
				view.newMessage();
				break;
			case OP_SOCKET_ERROR:
				view.socketError();
				break;
			default:
				System.err.println("ViewRunnable: no opperation defined " + nextOpperation);
		}
		// The code is reset after each run, so a second run without a new code prints the "no
		// opperation" error.
		nextOpperation = -1;
    }
}
