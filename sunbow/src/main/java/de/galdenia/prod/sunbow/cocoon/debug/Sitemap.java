/*
 * Keeps a copy of the sitemap from a sitemap message and tracks the current position in it. Each
 * statement message names a statement type, which is searched for from the last statement: first
 * among its children, then among its later siblings, then among the later siblings of each
 * ancestor. Found statements are marked with an attribute. Statements other than structural ones
 * are queued, and each later stream message is paired with the next queued statement, whose
 * pretty-printed XML is stored. Information values from messages are stored per element for the
 * property sheet.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class Sitemap
{

	protected static final String ATTRIBUTE_MARKED = "sunBowDebuggerMarked";


	protected Element root = null;
	protected Element lastStatement = null;
	protected Element lastMarkedStatement = null;
	protected boolean lastStatementProcessed = false;
	private Map statementInformation = null;
	private List streamStatements = null;
	private Map xmlOutputStreams = null;

	private int streamMessageCount = 0;

	protected Sitemap(XMLMessage msg)
	{
		// Copies the first child of the message's content root, so the marking attributes are
		// added to the copy.
		this.root = ((Element) msg.getContentRoot().elements().get(0)).createCopy();
		statementInformation = new HashMap();
		streamStatements = new ArrayList();
		xmlOutputStreams = new HashMap();
	}

	protected void processStreamMessage(XMLMessage msg)
	{

		// The n-th stream message belongs to the n-th queued stream statement; any extra stream
		// message sets lastStatement to null.
		if (streamMessageCount < streamStatements.size())
		{
			Element statement = ((Element) streamStatements.get(streamMessageCount));

			// With empty content the counter still advances, but no text is stored.
			if (msg.getContentRoot().elements().size() > 0)
			{

				try
				{
					StringWriter prettyXML = new StringWriter();
					XMLWriter writer = new XMLWriter(prettyXML, OutputFormat.createPrettyPrint());
					writer.write((Element) msg.getContentRoot().elements().get(0));
					xmlOutputStreams.put(statement, prettyXML.toString());
					writer.close();
					prettyXML.close();
				}
				catch (IOException e)
				{
					CocoonPlugin.log(e);
				}
			}
			streamMessageCount++;
			lastStatement = statement;
		}
		else
			lastStatement = null;
	}

	protected void processStatementMessage(StatementMessage msg)
	{
		Element found = null;
		Element start = null;
		// Reset for every message so both flags describe only this message.
		lastMarkedStatement = null;
		lastStatementProcessed = false;


		if (lastStatement != null)
		{
			start = lastStatement;
			// The previous statement is marked only when this message carries information and it
			// is not already marked.
			if (isElementMarkedProcessed(lastStatement) == false && msg.hasInformation())
			{
				markElementProcessed(lastStatement);
				lastMarkedStatement = lastStatement;
				lastStatementProcessed = true;
			}
		}
		else
			start = root;

		boolean searchChildren = true;
		// The first pass searches children and later siblings of start; each further pass moves up
		// one level and searches only the parent's later siblings. For example, a message naming a
		// type absent after the current statement climbs until a match is found or the root's
		// parent, null, ends the loop.
		while (found == null && start != null)
		{			
			found = findStatement(start, msg, searchChildren);
			searchChildren = false;
			start = start.getParent();
		}

		if (found != null)
		{
			lastStatement = found;
			// Pipelines, pipeline, sitemap and match are structural; any other found element is
			// marked at once and queued for stream messages.
			if (isStreamType(lastStatement.getName()))
			{
				markElementProcessed(found);
				streamStatements.add(found);
				lastStatementProcessed = true;
			}
			if (msg.hasInformation())
			{
				// The information is copied so the stored element no longer belongs to the message
				// document.
				statementInformation.put(found, msg.getInformationValues().createCopy());
			}
		}

	}

	/**
	 * The search is done in the following steps:
	 * <br>1.) Search in the children of startElement.
	 * This is only done if searchInChildren is true and the type of
	 * startElement is always visited or the msg has information.
	 * <br>2.) Search in the following siblings of startElement.
	 */
	private Element findStatement(Element startElement, StatementMessage msg, boolean searchInChildren)
	{
		if (searchInChildren)
		{
			if (allwaysVisitType(startElement.getName()) || msg.hasInformation())
			{
				// element(name) returns only the first child with that name.
				Element res =  startElement.element(msg.getStatementType());				
				if (res != null)
					return res;				
			}
		}
		
		Element parent = startElement.getParent();
		if (parent != null)
		{
			int startIndex = startElement.getParent().elements().indexOf(startElement);
			List siblings = startElement.getParent().elements();
			
			// The sibling scan starts right after startElement and returns the first match in
			// document order.
			int i = startIndex + 1;

			while (i < siblings.size())
			{
				Element s = ((Element)siblings.get(i));
				if (s.getName().equals(msg.getStatementType()))
					return s;						
				i++;				
			}			
			return null;
		}
		else
			return null;
	}

	private boolean allwaysVisitType(String type)
	{
		String[] allwaysVisit = { "pipelines", "pipeline", "sitemap" };
		for (int i = 0; i < allwaysVisit.length; i++)
		{
			if (allwaysVisit[i].equals(type))
				return true;
		}
		return false;
	}

	private boolean isStreamType(String type)
	{
		String[] nonStreamTypes = { "pipelines", "pipeline", "sitemap", "match" };
		for (int i = 0; i < nonStreamTypes.length; i++)
		{
			if (nonStreamTypes[i].equals(type))
				return false;
		}
		return true;
	}

	private boolean isElementMarkedProcessed(Element element)
	{
		// The presence of the attribute is the mark; its value is never read.
		if (element.attribute(ATTRIBUTE_MARKED) != null)
			return true;
		else
			return false;
	}

	private void markElementProcessed(Element element)
	{
		element.addAttribute(ATTRIBUTE_MARKED, "true");
	}

	protected Element getStatementInformation(Element statement)
	{
		// Null when no message with information reached this statement.
		return (Element) statementInformation.get(statement);
	}

	protected String getStatementStream(Element statement)
	{
		return (String) xmlOutputStreams.get(statement);

	}
}
