/*
 * STAND-IN for a Cocoon server with its debugging hook (the real server can't be had here).
 *
 * Serves the sitemap.xmap of a folder on a loopback port: for a request it tries each match of
 * each pipeline (wildcard patterns, {1} ... in attributes), and for the one that matches runs its
 * generate (parses the src file), transforms (applies the XSL src) and serialize; the reply is the
 * serialized result. A request that carries sunbow_debug=HOST:PORT makes it connect to that port
 * on loopback and send the sunBow Cocoon debugger its messages while it processes the request,
 * each ended by a NUL character and each answered before the next goes: the sitemap, a statement
 * message for each sitemap element it processes, the XML stream after each generate and
 * transform, then finished. An answer with status -1 stops the messages.
 *
 * Usage: java -jar cocoon-server-1.0.0.jar FOLDER PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CocoonStandIn implements HttpHandler {

    private File folder = null;

    public CocoonStandIn(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -jar cocoon-server-1.0.0.jar FOLDER PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new CocoonStandIn(new File(args[0])));
        server.start();
        System.out.println("Cocoon stand-in serving " + args[0] + " on port " + port);
    }

    public void handle(HttpExchange exchange) {
        Debugger debugger = null;
        int status = 200;
        String[] reply = null;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                String[] params = query.split("&");
                for (int i = 0; i < params.length; i++)
                    if (params[i].startsWith("sunbow_debug="))
                        debugger = new Debugger(URLDecoder.decode(params[i].substring(13), "UTF-8"));
            }
            reply = process(exchange.getRequestURI().getPath().substring(1), debugger);
            if (reply == null) {
                status = 404;
                reply = new String[] { "text/plain", "No match in the sitemap" };
            }
        } catch (Exception e) {
            status = 500;
            reply = new String[] { "text/plain", String.valueOf(e) };
        }
        try {
            if (debugger != null)
                debugger.close();
            byte[] body = reply[1].getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", reply[0] + "; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes the request path through the sitemap: returns the content type and the body, or
     * null when no match takes the path.
     */
    String[] process(String path, Debugger debugger) throws Exception {
        Document sitemap = parse(new File(folder, "sitemap.xmap"));
        send(debugger, "<sitemap>" + serialize(sitemap.getDocumentElement(), "xml") + "</sitemap>");
        Element pipelines = child(sitemap.getDocumentElement(), "pipelines");
        if (pipelines == null)
            return null;
        statement(debugger, pipelines, null);
        ArrayList pipelineList = children(pipelines, "pipeline");
        for (int p = 0; p < pipelineList.size(); p++) {
            Element pipeline = (Element) pipelineList.get(p);
            statement(debugger, pipeline, null);
            ArrayList matches = children(pipeline, "match");
            for (int m = 0; m < matches.size(); m++) {
                Element match = (Element) matches.get(m);
                String[] groups = wildcard(match.getAttribute("pattern"), path);
                if (groups == null) {
                    statement(debugger, match, null);
                    continue;
                }
                StringBuffer values = new StringBuffer();
                value(values, "pattern", match.getAttribute("pattern"));
                for (int g = 0; g < groups.length; g++)
                    value(values, String.valueOf(g), groups[g]);
                statement(debugger, match, values.toString());
                return run(match, groups, debugger);
            }
        }
        return null;
    }

    private String[] run(Element match, String[] groups, Debugger debugger) throws Exception {
        Document stream = null;
        ArrayList statements = children(match, null);
        for (int i = 0; i < statements.size(); i++) {
            Element statement = (Element) statements.get(i);
            StringBuffer values = new StringBuffer();
            NamedNodeMap attributes = statement.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++)
                value(values, attributes.item(a).getNodeName(), substitute(attributes.item(a).getNodeValue(), groups));
            String src = substitute(statement.getAttribute("src"), groups);
            String name = statement.getLocalName();
            statement(debugger, statement, values.toString());
            if (name.equals("generate")) {
                stream = parse(new File(folder, src));
                send(debugger, "<stream>" + serialize(stream.getDocumentElement(), "xml") + "</stream>");
            } else if (name.equals("transform")) {
                Transformer xslt = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(folder, src)));
                DOMResult result = new DOMResult();
                xslt.transform(new DOMSource(stream), result);
                stream = (Document) result.getNode();
                send(debugger, "<stream>" + serialize(stream.getDocumentElement(), "xml") + "</stream>");
            } else if (name.equals("serialize")) {
                String type = statement.getAttribute("type").length() > 0 ? statement.getAttribute("type") : "html";
                String body = serialize(stream, type);
                send(debugger, "<finished/>");
                return new String[] { "html".equals(type) ? "text/html" : "text/xml", body };
            }
        }
        send(debugger, "<finished/>");
        return new String[] { "text/xml", serialize(stream, "xml") };
    }

    /**
     * Matches a wildcard pattern ("*" within a path step, "**" across steps) against the path;
     * returns the whole path and the groups, or null
     */
    static String[] wildcard(String pattern, String path) {
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '*') {
                regex.append("(.*)");
                i++;
            } else if (c == '*')
                regex.append("([^/]*)");
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        Matcher m = Pattern.compile(regex.toString()).matcher(path);
        if (!m.matches())
            return null;
        String[] groups = new String[m.groupCount() + 1];
        for (int g = 0; g <= m.groupCount(); g++)
            groups[g] = m.group(g);
        return groups;
    }

    static String substitute(String value, String[] groups) {
        for (int g = 0; g < groups.length; g++)
            value = value.replace("{" + g + "}", groups[g]);
        return value;
    }

    private void statement(Debugger debugger, Element statement, String values) throws Exception {
        StringBuffer msg = new StringBuffer("<sitemap-element><statement type=\"").append(statement.getLocalName()).append("\"/>");
        if (values != null)
            msg.append("<information><values>").append(values).append("</values></information>");
        send(debugger, msg.append("</sitemap-element>").toString());
    }

    private static void value(StringBuffer values, String name, String value) {
        values.append("<value name=\"").append(escape(name)).append("\">").append(escape(value)).append("</value>");
    }

    private static void send(Debugger debugger, String content) throws Exception {
        if (debugger != null)
            debugger.send("<message>" + content + "</message>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    private static String serialize(Node node, String method) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.METHOD, "html".equals(method) ? "html" : "xml");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    private static Element child(Element parent, String name) {
        ArrayList list = children(parent, name);
        return list.isEmpty() ? null : (Element) list.get(0);
    }

    /** The child elements of the parent, those with the local name only when one is given */
    private static ArrayList children(Element parent, String name) {
        ArrayList list = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
                list.add(n);
        return list;
    }

    /**
     * The connection to the debugger: each message is ended by a NUL character and waits for the
     * debugger's answer; an answer with status -1 (or a closed connection) stops the messages.
     */
    static class Debugger {
        private Socket socket = null;
        private boolean active = true;

        Debugger(String hostAndPort) throws Exception {
            // the debugger runs on this machine: connect on loopback, whatever host it names
            int port = Integer.parseInt(hostAndPort.substring(hostAndPort.lastIndexOf(':') + 1));
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
        }

        void send(String message) throws Exception {
            if (!active)
                return;
            OutputStream out = socket.getOutputStream();
            out.write((message + "\0").getBytes("UTF-8"));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            for (int c = in.read(); c > 0; c = in.read())
                answer.write(c);
            if (answer.size() == 0 || answer.toString("UTF-8").indexOf("<status>-1</status>") >= 0)
                active = false;
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
