package de.galdenia.prod.sunbow.cocoon.debug;

import org.dom4j.Element;

/**
 * Represents a message that indicates that the last sitemap statement is
 * finished. All information of this statement will be displayed in the property
 * view. This message can also contain informative values.
 */
public class StatementMessage {
    private XMLMessage message = null;

    protected StatementMessage(XMLMessage message) {
        this.message = message;
    }

    protected boolean hasInformation() {
        if (message.getContentRoot().element("information") != null)
            return true;
        return false;
    }

    protected String getStatementType() {
        Element statement = message.getContentRoot().element("statement");
        if (statement != null)
            return statement.attributeValue("type");
        return null;
    }

    protected Element getInformationValues() {
        Element information = message.getContentRoot().element("information");
        if (information != null)
            return information.element("values");
        return null;
    }
}
