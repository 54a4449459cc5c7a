/*
 * Implements the debugger view, which starts a socket server on a chosen port and sends a request
 * to a chosen URL carrying this host's address and that port. Each incoming message is shown raw,
 * counted and passed to MessageBroker. MessageBroker builds a sitemap tree and calls back into
 * newSitemap, selectSitemapStatement, refreshStatement and finishedMessageReached. Until the view
 * first stops on a statement, newMessage answers every message by itself; after that, the user
 * steps with Next Statement. The serverStarted, debugStarted and traceMode flags decide which
 * actions enable() turns on. The port and the stop-on-first choice are read in init and written
 * back in dispose.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.core.BrowserControl;
import de.galdenia.prod.sunbow.core.PluginBase;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.dom4j.Element;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * @see org.eclipse.ui.part.ViewPart
 */

public class DebugView extends ViewPart implements ISelectionChangedListener
{

	/**
	 * Also serves as the prefix of both preference keys and as the id Perspective uses to place
	 * this view.
	 */
	public static final String VIEW_ID = "de.galdenia.prod.sunbow.cocoon.debug.DebugView";
	/**
	 * Appended to VIEW_ID to form the preference key, so the stored key is the view id directly
	 * followed by this text.
	 */
	private final String PREF_SOCKET_SERVER_PORT="socket-server-port";	
	private final String PREF_STOP_ON_FIRST_STATEMENT="stop-on-first-statement";
	private ITextViewer viewer = null;
	private TreeViewer treeViewer = null;
	private Label lblStatus = null;

	private Action actStartServer = null;
	private Action actStopServer = null;
	private Action actNextMessage = null;
	private Action actSetServerPort = null;
	/**
	 * Package-visible because the anonymous action reads its own checked state through this field.
	 */
	Action actStopOnFirst = null;


	private boolean serverStarted = false;
	private boolean debugStarted = false;
	/**
	 * Becomes true at the first stop and stays true until a new sitemap arrives; while true,
	 * incoming messages wait for the user instead of being answered automatically.
	 */
	private boolean traceMode = false;
	/**
	 * Mirrors the checked state of actStopOnFirst and changes which messages end automatic
	 * stepping in newMessage.
	 */
	boolean stopOnFirstProcessedStatement = false;
	
	/**
	 * Created only in createPartControl, so dispose checks it for null; it is not started until
	 * the first startServerAction.
	 */
	private SocketControlerThread 	socketControler = null;
	private MessageBroker 			messageBroker = null;
	private int socketServerPort = 0;
	/**
	 * Statement remembered while not in trace mode; it is selected when the view switches to trace
	 * mode.
	 */
	private Element lastStatementSelection = null;
	private int messageCount = 0;

	
	/**
	 * The constructor.
	 */
	public DebugView()
	{
		// Built in the constructor so its property sheet page already exists when getAdapter is
		// asked before the controls are created.
		messageBroker = new MessageBroker(this);
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent)
	{

		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());

		treeViewer = new TreeViewer(comp, SWT.BORDER);
		treeViewer.setLabelProvider(new SitemapLabelProvider());
		treeViewer.setContentProvider(new SitemapContentProvider());
		treeViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		treeViewer.addSelectionChangedListener(this);

		viewer = new TextViewer(comp, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 50;
		viewer.getTextWidget().setLayoutData(gd);

		lblStatus = new Label(comp, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		lblStatus.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lblStatus.setText("Debugger stopped");

		// Created after the tree so the tree's display is available to pass in.
		socketControler = new SocketControlerThread(this, treeViewer.getControl().getDisplay());

		// The actions must exist before enable(), which dereferences every one of them.
		createActions();
		enable();
		setViewTitle();
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus()
	{
		treeViewer.getControl().setFocus();
	}

	private void createActions()
	{
		actStartServer = new Action("&Start Debugger...")
		{
			public void run()
			{
				startServerAction();
			}
		};

		actStopServer = new Action("S&top Debugger")
		{
			public void run()
			{
				stopServerAction();
			}
		};
		
		actSetServerPort = new Action("Set Server &Port...")
		{
			public void run()
			{
				setServerPortAction();
			}
		};
		
		actNextMessage = new Action("&Next Statement")
		{
			public void run()
			{
				nextMessageAction();
			}
		};
		actNextMessage.setToolTipText("Next Statement");
		actNextMessage.setImageDescriptor(PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(),"icons/stepover.gif"));
	

		actStopOnFirst = new Action("Stop On First Processed Statement")
		{
			public void run()
			{
				// The field copies the action's new checked state each time the user toggles it.
				stopOnFirstProcessedStatement = actStopOnFirst.isChecked();
			}
		};
		actStopOnFirst.setToolTipText("Stop On First Processed Statement");
		// The initial check comes from the preference loaded in init, which runs before
		// createPartControl.
		actStopOnFirst.setChecked(stopOnFirstProcessedStatement);
		actStopOnFirst.setImageDescriptor(PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(),"icons/stoponfirststatement.gif"));


		IMenuManager mnu = getViewSite().getActionBars().getMenuManager();
		mnu.add(actStartServer);
		mnu.add(actStopServer);
		mnu.add(actNextMessage);
		mnu.add(new Separator());
		mnu.add(actSetServerPort);
		mnu.add(actStopOnFirst);
		
		IToolBarManager mgr=getViewSite().getActionBars().getToolBarManager();
		mgr.add(actNextMessage);
		mgr.add(actStopOnFirst);
	}


	final void startServerAction()
	{
		try
		{
			StartDialog dlg = new StartDialog(getSite().getShell());			

			if (dlg.open() == StartDialog.OK)			
			{
				// Count and text are reset per debugging session so the status starts again at 1.
				messageCount = 0;
				setTextViewerContent("");
				setStatusText("Waiting for connection...");
				serverStarted = true;
				// The port must be set before startServer; it comes from the preferences or from
				// setServerPortAction.
				socketControler.setSocketServerPort(socketServerPort);
				socketControler.startServer();		
				// The thread object is reused across sessions and is started only when it is not
				// already running.
				startSocketControler();
				enable();
				String ip = InetAddress.getLocalHost().getHostAddress();
				String url = "http://" + dlg.selectedUrl + "?sunbow_debug=" + ip + ":" + socketServerPort;
				if (dlg.openInBrowser)
				{				
					BrowserControl.displayURL(url);
				}
				else
				{				
					// Without a browser, a background thread issues the request and discards the
					// response.
					RequestThread request = new RequestThread(url);
					request.start();
				}
			}
		}
		catch (UnknownHostException e)
		{
			CocoonPlugin.log(e);
		}

	}
	
	final void stopServerAction()
	{
		// The current operation is cancelled before the server is stopped.
		cancelSocketControler();		
		socketControler.stopServer();			
		serverStarted = false;
		debugStarted = false;
		setStatusText("Debugger stopped");
		enable();
	
	}	

	final void nextMessageAction()
	{
		// Replies with status 0, written with a trailing NUL character, and then asks for the next
		// message.
		socketControler.sendMessage("<message><status>0</status></message>\0");		
		socketControler.readMessage();
	
	}	


	/**
	 * After a connection, reading the first message starts the message loop.
	 */
	protected void newConnection()
	{				
		setStatusText("Connected");
		socketControler.readMessage();
		enable();
	}

	/**
	 * Shows the message, counts it and lets the broker update the model before deciding whether to
	 * stop.
	 */
	protected void newMessage()
	{
		setTextViewerContent(socketControler.getLastMessage());
		
		// Pre-increment, so the first message shows "1 messages read".
		setStatusText(++messageCount + " messages read");
		messageBroker.processMessage(socketControler.getLastMessage());
		
		if (	(messageBroker.isLastStatementProcessed() == false
				&&	
				(stopOnFirstProcessedStatement || messageBroker.lastMessageType != XMLMessage.TYPE_STATEMENT))
					
				|| traceMode)
		{
			// Outside trace mode, the message is answered at once; in trace mode nothing is sent
			// and the user must press Next Statement. Stepping continues while the last statement
			// is unprocessed and either stop-on-first is set or the message is not a statement.
			// With stop-on-first off, the first unprocessed statement message therefore stops the
			// run; with it on, the run stops only once a statement is marked processed.
			if (traceMode == false)
				nextMessageAction();
		}
		else 
		{
			traceMode = true;
			// Reveals the remembered statement, and enable() then turns on Next Statement because
			// traceMode is now true.
			treeViewer.setSelection(new StructuredSelection(lastStatementSelection),true);
			enable();
		}
	}		

	/**
	 * A new sitemap clears trace mode, so a new run steps automatically until its first stop.
	 */
	protected void newSitemap(Sitemap sitemap)
	{		
		treeViewer.setInput(sitemap);
		debugStarted = true;
		traceMode = false;
	}

	/**
	 * Before trace mode the statement is only remembered; in trace mode it is refreshed and
	 * selected immediately.
	 */
	protected void selectSitemapStatement(Element statement)
	{
		if (traceMode)
		{
			if (statement != null)
			{
				refreshStatement(statement);
				treeViewer.setSelection(new StructuredSelection(statement),true);
			}
		}
		else
		{
			lastStatementSelection = statement;
		}
	}
	
	protected void refreshStatement(Element statement)
	{
		treeViewer.refresh(statement,true);
	}				

	
	/**
	 * A finished message ends the session exactly as the Stop action does.
	 */
	protected void finishedMessageReached()
	{
		stopServerAction();	
	}


	protected void socketError()
	{
		setStatusText(socketControler.getLastError());
	}



	private void cancelSocketControler()
	{
		socketControler.cancelCurrentOpperation();		
	}

	/**
	 * Returns only after the thread has ended, so dispose can stop the server afterwards.
	 */
	private void stopSocketControler()
	{
		socketControler.setStoped();
		while (socketControler.isAlive())
		{
			
		}
	}

	private void startSocketControler()
	{
		if (socketControler.isAlive() == false)
		{
			socketControler.start();		
		}
	}


	/**
	 * For example, once the server is running but before the first stop, only Stop Debugger is
	 * enabled.
	 */
	private void enable()
	{
		actStartServer.setEnabled(!serverStarted);
		actStopServer.setEnabled(serverStarted);
		actNextMessage.setEnabled(debugStarted && traceMode);
		actSetServerPort.setEnabled(!serverStarted);
		actStopOnFirst.setEnabled(!serverStarted);
	}

	/**
	 * Stops the thread and the server, then stores port and flag so the next init restores them.
	 */
	public void dispose()
	{
		super.dispose();
		if (socketControler != null)
		{
			cancelSocketControler();
			stopSocketControler();
			socketControler.stopServer();
		}
		// Write preferences
		IPreferenceStore store = CocoonPlugin.getPlugin().getPreferenceStore();
		store.setValue(VIEW_ID+PREF_SOCKET_SERVER_PORT,socketServerPort);
		store.setValue(VIEW_ID+PREF_STOP_ON_FIRST_STATEMENT,stopOnFirstProcessedStatement);
	}


	private void setStatusText(String text)
	{
		// Skips the update when the label has not been created yet or is already disposed.
		if (lblStatus != null && lblStatus.isDisposed() == false)
		{
			lblStatus.setText(text);
		}	
	}
	
	/**
	 * Returns the property sheet page of the message broker when asked
	 * for an <code>IPropertySheetPage</code> adapter.
	 */
	
	public Object getAdapter(Class adapter)
	{

		// The properties view gets the broker's page, whose contents
		// MessageBroker.selectionChanged replaces.
		if (adapter.equals(IPropertySheetPage.class))
		{
			return messageBroker.propertySheetPage;
		}

		return super.getAdapter(adapter);
	}	
	
	public void selectionChanged(SelectionChangedEvent event) 
	{
		// Passes the first selected element, or null when the selection is empty.
		messageBroker.selectionChanged(getTreeSelection());
	}	
	
	private void setTextViewerContent(String content)
	{
		if (viewer != null)
		{
			viewer.setDocument(new Document(content));
		}
	}
	
	private Element getTreeSelection()
	{
		StructuredSelection sel = (StructuredSelection)treeViewer.getSelection();
		if (sel.isEmpty() == false)
		{
			return (Element)sel.getFirstElement();
		}
		else
			return null;
	}

	private void setViewTitle()
	{
		// For example, port 5555 gives a title ending in "(Port: 5555)".
		setTitle("Cocoon Debugger (Port: " + socketServerPort + ")");
	}	
	
	final void setServerPortAction()
	{
		InputDialog dlgInput = new InputDialog(getSite().getShell(),"Set Server Port","Input the port number for the server.",String.valueOf(socketServerPort),null);

		dlgInput.open();		
		try
		{
			// Cancelling the dialog leaves a null value, and parseInt rejects both null and
			// non-numeric text, so the old port is kept.
			socketServerPort = Integer.parseInt(dlgInput.getValue());
		}
		catch (NumberFormatException ex)
		{
			
		}
		setViewTitle();
	}
	
	public void init(IViewSite site) throws PartInitException 
	{
		super.init(site);
		// Read preferences
		IPreferenceStore store = CocoonPlugin.getPlugin().getPreferenceStore();
		socketServerPort=store.getInt(VIEW_ID+PREF_SOCKET_SERVER_PORT);
		// An unset preference reads as 0, so the port falls back to 5555.
		if (socketServerPort <= 0) 
			socketServerPort = 5555;
		stopOnFirstProcessedStatement = store.getBoolean(VIEW_ID+PREF_STOP_ON_FIRST_STATEMENT);
	}		
	
}
