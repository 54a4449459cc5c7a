/*
 * Parses each raw message into an XMLMessage and routes it by type. Type 1 builds a new Sitemap,
 * types 2 and 3 advance it and report the current statement back to DebugView, and type 4 ends the
 * session. Statement and stream messages that arrive before any sitemap are ignored. It also owns
 * the property sheet page that DebugView hands out; on tree selection it fills that page and
 * pushes the statement's stored stream text into the stream view.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.eclipse.ui.views.properties.PropertySheetPage;

public class MessageBroker
{
	private DebugView view = null;
	private Sitemap sitemap = null;
	protected PropertySheetPage propertySheetPage = null;
	protected int lastMessageType = 0;
	
	
	protected MessageBroker (DebugView view)
	{
		this.view = view;
		propertySheetPage = new PropertySheetPage();		
		
	}
	
	protected void processMessage(String message)
	{
		try
		{
			XMLMessage msg = new XMLMessage(message);
			// Recorded before dispatch, even for unsupported types, because DebugView.newMessage
			// reads it right after processMessage returns.
			this.lastMessageType = msg.type;
			
			switch (msg.type)
			{
				// sitemap message
				case XMLMessage.TYPE_SITEMAP:
				{
					processSitemapMessage(msg);
					break;
				}
				// statement message
				case XMLMessage.TYPE_STATEMENT:
				{
					processStatementMessage(msg);
					break;
				}
				// stream message
				case XMLMessage.TYPE_STREAM:
				{
					processStreamMessage(msg);
					break;
				}
				// finished message
				case XMLMessage.TYPE_FINISHED:
				{
					processFinishedMessage(msg);
					break;
				}
				default:
				{
					System.err.println("processMessage: message type not supported " + msg.type);
				}
			}
		}
		catch (DocumentException e)
		{
			// A parse failure is only logged, and lastMessageType keeps the value of the previous
			// message.
			CocoonPlugin.log(e);
		}				
	}
	
	private void processSitemapMessage(XMLMessage msg)
	{
		
		sitemap = new Sitemap(msg);
		view.newSitemap(sitemap);
	}
	
	private void processStatementMessage(XMLMessage msg)
	{
		if (sitemap != null)
		{
			sitemap.processStatementMessage(new StatementMessage(msg));
			view.selectSitemapStatement(	sitemap.lastStatement);
			// Refreshes the earlier statement that this message just marked processed, so its tree
			// item is redrawn.
			if (sitemap.lastMarkedStatement != null)
				view.refreshStatement(	sitemap.lastMarkedStatement);
		}


	}
	
	private void processStreamMessage(XMLMessage msg)
	{
		if (sitemap != null)
		{
			
			sitemap.processStreamMessage(msg);
			view.selectSitemapStatement(	sitemap.lastStatement);
		}
	}
		
	private void processFinishedMessage(XMLMessage msg)
	{
		view.finishedMessageReached();
	}
	
	protected void selectionChanged(Element element)
	{
		Element root = sitemap.getStatementInformation(element);
		propertySheetPage.setRootEntry(new StatementPropertySheetEntry(root));
		// Looked up by id in the current page; null when the stream view is not open.
		StreamView sv = (StreamView) view.getSite().getPage().findView("de.galdenia.prod.sunbow.cocoon.debug.StreamView");

		if (sv != null)
		{
			sv.setPropertySheetPage(propertySheetPage);
			sv.setContent(sitemap.getStatementStream(element));			
		}
	}

	protected boolean isLastStatementProcessed()
	{
		// False until a sitemap has arrived.
		if (sitemap != null)
		{
			return sitemap.lastStatementProcessed;
		}
		else
			return false;
	}
}
