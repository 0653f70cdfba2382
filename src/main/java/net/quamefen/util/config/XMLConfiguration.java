package net.quamefen.util.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLConfiguration is a Configuration which configures itself from XML data.
 * <p>
 * All XML tags are converted to string arrays in the configuration, with the
 * exception of elements with attributes and/or sub-elements, which are converted 
 * into sub-configurations. Configuration names are hence the names of the
 * corresponding XML tags, and are case-sensitive.
 */
public class XMLConfiguration extends Configuration {

	/**
	 * Constructs a new XMLConfiguration from the XML data read from the
	 * given stream, which is closed when done.
	 */
	public XMLConfiguration(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or load external DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(in);
			Element root = doc.getDocumentElement();
			// The configuration takes the root tag's name; the root's attributes and children
			// become its items.
			name = root.getTagName();
			read(root, this);
		} catch (Exception e) {
			// Any parse or conversion failure is reported as an IOException; the stream is closed
			// either way.
			throw new IOException("error reading XML data", e);
		} finally {
			in.close();
		}
	}

	public XMLConfiguration(String filename) throws IOException {
		this(new FileInputStream(filename));
	}

	/**
	 * Reads the given XML element, adding the read entries to the 
	 * given configuration.
	 * <p>
	 * Comments are ignored, and each XML tag is converted to a configuration 
	 * entry of name corresponding to the tag name, and a singleton value array 
	 * consisting of the tag content, with the exception of elements with 
	 * attributes and/or sub-elements, which are converted into sub-configurations.
	 * @param el the XML element
	 * @param conf the configuration to add the entries to
	 * @throws IOException if an error occurs
	 */
	protected static void read(Element el, Configuration conf) throws IOException, ConfigurationException {
		// Attributes come before children, and add concatenates, so <a x="1"><x>2</x></a> gives x
		// = ["1", "2"].
		addAttributes(el, conf);
		addChildren(el, conf);
	}

	private static void addAttributes(Element el, Configuration conf) {
		NamedNodeMap attributes = el.getAttributes();
		if (attributes != null)
			for (int i = 0; i < attributes.getLength(); i++)
				addTextNode(attributes.item(i), conf);
	}

	private static void addChildren(Element el, Configuration conf) throws IOException {
		NodeList children = el.getChildNodes();
		if (children == null)
			return;
		// Every text node, including whitespace between child elements, is added under "#text", so
		// several text nodes accumulate.
		for (int i = 0; i < children.getLength(); i++)
			addNode(children.item(i), conf);
		if (conf.items.size() > 1) // text is kept only when it is the element's sole content
			conf.items.remove("#text");
	}

	private static void addNode(Node n, Configuration conf) throws IOException {
		// Comments, CDATA sections and all other node types are skipped.
		switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				addElementNode((Element)n, conf);
				break;
			case Node.TEXT_NODE:
				addTextNode(n, conf);
				break;
		}
	}

	private static void addElementNode(Element el, Configuration conf) throws IOException {
		String nodeName = el.getNodeName();
		Configuration c = new Configuration(nodeName);
		read(el, c);
		// An element with only text collapses to a string value, e.g. <port>80</port> gives port =
		// "80"; an element with no content at all becomes an empty section.
		if (c.items.size() == 1 && c.items.containsKey("#text"))
			conf.add(nodeName, c.get("#text"));
		else
			conf.add(nodeName, c);
	}

	private static void addTextNode(Node n, Configuration conf) {
		// An attribute node is stored under its attribute name, a text node under "#text".
		conf.add(n.getNodeName(), n.getNodeValue());
	}
}
