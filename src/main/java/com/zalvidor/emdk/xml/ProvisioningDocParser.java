/*
 * Parses a provisioning XML string into a namespace-aware DOM tree and rebuilds it as text by
 * hand. The constructor calls parse(), which stores the Document that every other member reads.
 * toXml() and toString() walk the root element's characteristic children and pass each subtree to
 * convertNode(), which recurses through nested characteristic and parm elements. The static
 * helpers build each tag by string concatenation, so the output is regenerated and attribute
 * values are inserted with their markup characters escaped. Structural problems become
 * characteristic-error or parm-error tags in the output; a BadNodeException from the content
 * walkers collapses a subtree into one error tag.
 */
package com.zalvidor.emdk.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a wap-provisioningdoc document and converts its characteristic and
 * parm nodes back to xml. Malformed parts of the document are reported as
 * characteristic-error or parm-error nodes.
 */
public class ProvisioningDocParser
{
	// specific document node
	public static String tagError = "error";

	/**
	 * Attribute that holds the error description on characteristic-error and parm-error tags.
	 */
	public static String attrDesc = "desc";

	// document node
	public static String tagDoc = "wap-provisioningdoc";

	// characteristic nodes
	public static String tagCharacteristic = "characteristic";
	/**
	 * Query and error forms also count as characteristics in isCharacteristic, so they take the
	 * same tree walk.
	 */
	public static String tagCharacteristicQuery = "characteristic-query";
	public static String tagCharacteristicError = "characteristic-error";
	public static String attrType = "type";

	// parm nodes
	public static String tagParm = "parm";
	/**
	 * Parm forms recognised by isParm; isQuery and isErrorNode each pick out one of them.
	 */
	public static String tagParmQuery = "parm-query";
	public static String tagParmError = "parm-error";
	public static String attrName = "name";
	public static String attrValue = "value";

	// query attributes
	public static String attrRecursive = "recursive";

	// version attribute
	public static String attrVersion = "version";

	// specific error descriptions
	public static String valueInvalid = "invalid";
	public static String valueXml = "XML";
	public static String valueCharacteristic = "characteristic";
	public static String valueUnsupported = "unsupported";
	public static String valueException = "exception";
	public static String valueUnknown = "unknown";
	public static String valueMissing = "missing";

	// xml document
	private Document document = null;

	/**
	 * Becomes true only after the DOM build and any error-document substitution finish without an
	 * exception; when parse() catches one, this stays false and document may still be null.
	 */
	private boolean parsed = false;

	/**
	 * 
	 * @param xml : xml string
	 */
	public ProvisioningDocParser(String xml)
	{
		// The string is handed to the parser as UTF-8, the encoding it assumes without a declaration.
		parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public static String docStartTag()
	{
		return "<" + tagDoc + ">";
	}

	public static String openCharacteristicTag(String theType)
	{
		return "<" + tagCharacteristic + " " + attrType + "=\"" + escape(theType) + "\">";
	}

	/**
	 * Example: ("Clock", "1.0A") gives <characteristic type="Clock" version="1.0a">, because the
	 * version is lowercased.
	 */
	public static String openCharacteristicVersionTag(String theType, String theValue)
	{
		/*
		 * If version number exists, it must have length.
		 */
		if (theValue != null && theValue.length() != 0)
		{
			return "<" + tagCharacteristic + " " + attrType + "=\"" + escape(theType) + "\" version=\"" + escape(theValue.toLowerCase()) + "\">";
		}

		return "<" + tagCharacteristic + " " + attrType + "=\"" + escape(theType) + "\">";
	}

	/**
	 * Example: ("A", "1", "bad") gives <parm-error name="A" value="1" desc="bad"/>.
	 */
	public static String parmErrorTag(String theName, String theValue, String theDesc)
	{
		return "<" + tagParmError + " " + attrName + "=\"" + escape(theName) + "\" " + attrValue + "=\"" + escape(theValue) + "\" " + attrDesc + "=\"" + escape(theDesc) + "\"/>";
	}

	/**
	 * Parses the xml data. If the parsed document converts to one of the
	 * document error forms, it is replaced by a matching parser error
	 * document.
	 * 
	 * @param stream
	 *            The input stream of xml data.
	 */
	private void parse(InputStream stream)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness matters because every isXxx check uses getLocalName(), which DOM
			// returns as null for elements built without namespace support, so no node would
			// match.
			factory.setNamespaceAware(true);
			// Coalescing merges CDATA sections into the adjacent text, so text arrives as plain
			// text nodes.
			factory.setCoalescing(true);
			factory.setIgnoringElementContentWhitespace(true);
			factory.setIgnoringComments(true);
			// If the parser rejects these feature names, the exception is swallowed and parsing
			// continues with the parser's default entity handling.
			try
			{
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException unsupported)
			{
				// the parser does not support these features
			}
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			// Throws on malformed XML; the outer catch then leaves document unchanged and parsed
			// false.
			document = docBuilder.parse(stream);

			// These four strings are exactly what toString() (toXml without line feeds) returns
			// for a document with no characteristic, no root element, a root that is not
			// wap-provisioningdoc, or a bad node, so an exact match identifies the failure class.
			String emptyDocError = docStartTag() + emptyCharacteristicErrorTag("document", "has no characteristic") + docEndTag();
			String emptyDocErrorNull = docStartTag() + emptyCharacteristicErrorTag("document", "is empty") + docEndTag();
			String malformedDocError = docStartTag() + emptyCharacteristicErrorTag("document", "is malformed") + docEndTag();
			String badNodeError = docStartTag() + emptyCharacteristicErrorTag("document", "has a bad node") + docEndTag();
			// Each match reparses a replacement document whose error type names the failure kind.
			// For example, the input <wap-provisioningdoc/> converts to the "has no
			// characteristic" form and is replaced by a document whose characteristic-error has
			// type "XmlParser Semantic Error". Every branch condition calls toString() again, so
			// the conversion may run up to four times.
			if (toString().equals(emptyDocError))
			{
				String xml = docStartTag() + emptyCharacteristicErrorTag("XmlParser Semantic Error", "has no characteristic") + docEndTag();
				document = docBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
			}
			else if (toString().equals(emptyDocErrorNull))
			{
				String xml = docStartTag() + emptyCharacteristicErrorTag("XmlParser Semantic Error", "is empty") + docEndTag();
				document = docBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
			}
			else if (toString().equals(malformedDocError))
			{
				String xml = docStartTag() + emptyCharacteristicErrorTag("XmlParser Syntax Error", "is malformed") + docEndTag();
				document = docBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
			}
			else if (toString().equals(badNodeError))
			{
				String xml = docStartTag() + emptyCharacteristicErrorTag("XmlParser Syntax Error", "has a bad node") + docEndTag();
				document = docBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
			}

			parsed = true;
		}
		catch (Exception ex)
		{
			// The exception is not kept; a failed parse is visible through isParsed(), and toXml()
			// gives the "is malformed" form.
		}
	}

	/**
	 * Escapes the markup characters of an attribute value, so that the value reads back as it was
	 * parsed. A null value stays null.
	 */
	private static String escape(String theValue)
	{
		if (theValue == null)
		{
			return null;
		}
		return theValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String docEndTag()
	{
		return "</" + tagDoc + ">";
	}

	public static String emptyQueryTag(String theType)
	{
		return "<" + tagCharacteristicQuery + " " + attrType + "=\"" + escape(theType) + "\"/>";
	}

	public static String openRecursiveQueryTag(String theType, String theRecursive)
	{
		return "<" + tagCharacteristicQuery + " " + attrType + "=\"" + escape(theType) + "\" " + attrRecursive + "=\"" + escape(theRecursive) + "\">";
	}

	public static String closeCharacteristicTag()
	{
		return "</" + tagCharacteristic + ">";
	}

	public static String openQueryTag(String theType)
	{
		return "<" + tagCharacteristicQuery + " " + attrType + "=\"" + escape(theType) + "\">";
	}

	public static String emptyRecursiveQueryTag(String theType, String theRecursive)
	{
		return "<" + tagCharacteristicQuery + " " + attrType + "=\"" + escape(theType) + "\" " + attrRecursive + "=\"" + escape(theRecursive) + "\"/>";
	}

	public static String closeQueryTag()
	{
		return "</" + tagCharacteristicQuery + ">";
	}

	public static String emptyParmQueryTag(String theName)
	{
		return "<" + tagParmQuery + " " + attrName + "=\"" + escape(theName) + "\"/>";
	}

	public static String emptyCharacteristicErrorTag(String theType, String theDescription)
	{
		return "<" + tagCharacteristicError + " " + attrType + "=\"" + escape(theType) + "\" " + attrDesc + "=\"" + escape(theDescription) + "\"/>";
	}

	public static String closeCharacteristicErrorTag()
	{
		return "</" + tagCharacteristicError + ">";
	}

	public static String openCharacteristicErrorTag(String theType, String theDescription)
	{
		return "<" + tagCharacteristicError + " " + attrType + "=\"" + escape(theType) + "\" " + attrDesc + "=\"" + escape(theDescription) + "\">";
	}

	public static String emptyParmTag(String theName, String theValue)
	{
		return "<" + tagParm + " " + attrName + "=\"" + escape(theName) + "\" " + attrValue + "=\"" + escape(theValue) + "\"/>";
	}

	public static String emptyParmErrorTag(String theName, String theDescription)
	{
		return "<" + tagParmError + " " + attrName + "=\"" + escape(theName) + "\" " + attrDesc + "=\"" + escape(theDescription) + "\"/>";
	}

	/**
	 * Serializes any node with a default Transformer, indented and without the XML declaration.
	 * convertNode uses it only to see how a query element was written.
	 */
	public static String nodeToString(Node theNode)
	{
		StringWriter stringWriter = new StringWriter();
		String xml = null;
		Transformer transformer = null;
		try
		{
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(theNode), new StreamResult(stringWriter));
		}
		catch (TransformerException ex)
		{
			// xml is still null here, so a failed transform returns null.
			return xml;
		}
		xml = stringWriter.toString();
		return xml;
	}

	/**
	 * Finds the first element child of the specified node.
	 * 
	 * @param r
	 *            : The parent node.
	 * 
	 * @return The node, or null if no match.
	 */
	private Node firstElementChild(Node r)
	{
		Node ret = null;
		if (r == null)
		{
		}
		else
		{
			NodeList nl = r.getChildNodes();
			if (nl != null)
			{
				// Find the first node with type()==ELEMENT_TYPE
				for (int i = 0; i < nl.getLength(); i++)
				{
					Node n = nl.item(i);
					// Skips text, comment and other non-element children; returns the first
					// element child or null if there is none.
					if (n.getNodeType() == Node.ELEMENT_NODE)
					{
						ret = n;
						break;
					}
				}
			}
			else
			{
			}
		}
		return ret;
	}

	/**
	 * Finds the first characteristic or parm child of the specified
	 * characteristic node.
	 * 
	 * @param r
	 *            : The target characteristic node.
	 * 
	 * @return The node, or null if no match.
	 * @throws BadNodeException
	 *             if the first child that is not text is neither a characteristic nor a parm.
	 */
	private Node firstContentChild(Node r) throws BadNodeException
	{
		// Returns null for a null or non-characteristic node, and also when a characteristic has
		// no children.
		Node ret = null;
		if (r == null)
		{
		}
		else
		// not null
		{
			if (isCharacteristic(r))
			{
				NodeList nl = r.getChildNodes();
				if (nl != null)
				{
					// Find the first characteristic or parm child; any other child is a bad node.
					for (int i = 0; i < nl.getLength(); i++)
					{
						// Text nodes, such as the whitespace before an indented first child, are
						// passed over. The first other child is returned if it is a characteristic
						// or parm; any other node throws BadNodeException.
						ret = nl.item(i);
						if (isCharacteristic(ret) || isParm(ret))
						{
							break;
						}
						if (ret.getNodeType() == Node.TEXT_NODE)
						{
							ret = null;
						}
						else if (ret != null)
						{
							throw new BadNodeException();
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Finds the next characteristic or parm node which is a sibling of the specified node.
	 * <p>
	 * Text nodes are skipped. This will throw an exception if it encounters any other kind of sibling so that the
	 * entire subtree can be replaced by an error node.
	 * 
	 * @param r
	 *            : The target node.
	 * 
	 * @return The node, or null if no match.
	 * @throws BadNodeException
	 */
	private Node nextContentSibling(Node r) throws BadNodeException
	{
		// Starts from the next sibling, so r itself is never returned; a null r returns null.
		Node ret = null;

		while (r != null)
		{
			r = r.getNextSibling();
			if (r == null)
			{
				break;
			}
			// Text nodes, such as whitespace between elements, are passed over without ending the
			// walk.
			if (r.getNodeType() == Node.TEXT_NODE)
			{
				continue;
			}
			else if (isCharacteristic(r) || isParm(r))
			{
				ret = r;
				break;
			}
			// Any other sibling, such as an element with an unknown name, aborts the walk, and the
			// caller's catch replaces the whole subtree with a bad-node error tag.
			if (r != null)
			{
				throw new BadNodeException();
			}
		}
		return ret;
	}

	/**
	 * Gets the type attribute of the specified node.
	 * 
	 * @param r
	 *            : The target node root.
	 */
	public String getType(Node r)
	{
		// we hope the value is null, if not found
		String ret = null;
		// Scans every attribute and matches the name case-insensitively, so TYPE="x" is found too.
		// Returns null for a null node, a node without attributes, or no match.
		if (r == null)
		{
		}
		else
		{
			NamedNodeMap nnm = r.getAttributes();
			if (nnm != null)
			{
				for (int i = 0; i < nnm.getLength(); i++)
				{
					Node n = nnm.item(i);
					if (n != null)
					{
						String nodeName = n.getNodeName();
						if (nodeName.equalsIgnoreCase(attrType))
						{
							ret = n.getNodeValue();
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Converts one node to xml.
	 * 
	 * @param theNode
	 *            The node to convert.
	 * @param theNewline
	 *            Indicates whether to add line feeds.
	 * 
	 * @return The converted xml text.
	 */
	public String convertNode(Node theNode, boolean theNewline)
	{
		// Returns "" only if no branch assigns; every error is expressed as returned text, and
		// only BadNodeException is caught at the end.
		String ret = "";

		try
		{
			String nl;

			if (theNewline)
			{
				nl = "\n";
			}
			else
			{
				nl = "";
			}

			// A null node means the whole parsed document, which then takes the non-characteristic
			// branch below.
			if (theNode == null)
			{
				theNode = document;
			}

			boolean isError;

			// Handle parms
			if (isParm(theNode))
			{
				// Returns the stored text if present
				String text = (String) theNode.getUserData("text");
				// A string stored under user-data key "text" replaces the generated tag for this
				// node entirely.
				if (text != null && text != "")
				{
					ret += text + nl;
					return ret;
				}

				String name = getName(theNode);
				// A parm without a name attribute becomes <parm-error name="unknown" desc="missing
				// parm"/>.
				if (name == null)
				{
					ret = emptyParmErrorTag("unknown", "missing parm") + nl;
					return ret;
				}

				// A parm-query writes only its name, even if a value attribute is present.
				if (isQuery(theNode))
				{
					ret = emptyParmQueryTag(name) + nl;
					return ret;
				}

				String value = getValue(theNode);

				// Error node with value attribute present
				if (isErrorNode(theNode))
				{
					// The desc attribute is looked up by its exact name, unlike the
					// case-insensitive name and value lookups; a missing one is written empty.
					Node descAttr = theNode.getAttributes().getNamedItem("desc");
					String descValue = descAttr == null ? "" : descAttr.getNodeValue();
					ret = parmErrorTag(name, value, descValue) + nl;
					return ret;
				}
				else if (value == null)
				{
					ret = emptyParmErrorTag(name, "missing value") + nl;
					return ret;
				}

				// Example: name "A" and value "1" give <parm name="A" value="1"/>.
				ret = emptyParmTag(name, value) + nl;
				return ret;
			}

			// Handle all nodes which are not characteristic
			if (!isCharacteristic(theNode))
			{
				/*
				 * Get the first child node. If it is characteristic, recurse
				 * through it and all its characteristic siblings. If it is the
				 * document element, convert the document. Otherwise, return a
				 * document error tag.
				 */
				Node childNode = theNode;

				// Only item(0) is inspected, whatever its node type; for the Document node this is
				// normally the root element.
				NodeList nodes = childNode.getChildNodes();
				if (nodes != null)
				{
					childNode = nodes.item(0);
				}

				if (childNode == null)
				{
					ret = emptyCharacteristicErrorTag("document", "is empty") + nl;
					return ret;
				}
				else if (isCharacteristic(childNode))
				{
					String xml = "";
					// Walks this characteristic and its following content siblings. Parm siblings
					// are returned by nextContentSibling but skipped by the check below. A bad
					// sibling throws and turns the whole result into the bad-node tag.
					for (Node characteristicNode = childNode; characteristicNode != null; characteristicNode = nextContentSibling(characteristicNode))
					{
						if (isCharacteristic(characteristicNode))
						{
							String characteristicXml = convertNode(characteristicNode, theNewline);
							if (characteristicXml == null)
							{
								ret = emptyCharacteristicErrorTag("recurse", "returns null") + nl;
								return ret;
							}
							xml += characteristicXml + nl;
						}
					}

					// Reached with an empty string only if no characteristic contributed any text.
					if (xml.length() == 0)
					{
						xml = emptyCharacteristicErrorTag("result", "empty xml") + nl;
					}

					ret = xml;
					return ret;
				}
				else if (isDocument(childNode))
				{
					// Only the first characteristic found is converted here and wrapped in
					// document tags; toXml instead iterates that characteristic's siblings.
					childNode = findCharacteristicNode(childNode);
					if (childNode == null)
					{
						ret = docStartTag() + emptyCharacteristicErrorTag("document", "has no characteristic") + docEndTag() + nl;
						return ret;
					}
					ret = convertNode(childNode, theNewline);
					ret = docStartTag() + nl + ret + docEndTag() + nl;
					return ret;
				}
				else
				{
					// A first child that is neither a characteristic nor the document element, for
					// example a parm at the top level, yields the malformed error.
					ret = emptyCharacteristicErrorTag("document", "is malformed") + nl;
					return ret;
				}
			}
			// Handle characteristic

			// Returns the stored text if present
			String text = (String) theNode.getUserData("text");
			if (text != null && text != "")
			{
				ret += text + nl;
				return ret;
			}

			// Get type attribute
			String name = getType(theNode);
			// A characteristic without a type becomes <characteristic-error type="unknown"
			// desc="missing characteristic"/>.
			if (name == null)
			{
				ret = emptyCharacteristicErrorTag("unknown", "missing characteristic") + nl;
				return ret;
			}

			if (isQuery(theNode))
			{
				try
				{
					// Looks for a '/' just before the first '>' of the serialized element to tell
					// whether it was written as an empty tag. For example, <characteristic-query
					// type="X"/> gives c == '/', so no open/close pair is emitted.
					String xmlText = nodeToString(theNode);
					int idx = xmlText.indexOf(">");
					char c = xmlText.charAt(idx - 1);
					// Whether a recursive attribute is present selects the plain or recursive
					// query tag forms; its value is copied as it is.
					Node rc = theNode.getAttributes().getNamedItem("recursive");
					if (rc == null)
					{
						// Empty tag
						if (c == '/')
						{
							ret = emptyQueryTag(name) + nl;
							return ret;
						}

						ret += openQueryTag(name) + nl;
						// Children are converted in document order and appended with no extra
						// separator, since each child result already carries its own line feed.
						for (Node node = firstContentChild(theNode); node != null; node = nextContentSibling(node))
						{
							String characteristicXml = convertNode(node, theNewline);
							if (characteristicXml == null)
							{
								ret = emptyCharacteristicErrorTag("recurse", "returns null") + nl;
								return ret;
							}
							ret += characteristicXml;
						}
						ret += closeQueryTag() + nl;
					}
					else
					{
						if (c == '/')
						{
							ret = emptyRecursiveQueryTag(name, rc.getNodeValue()) + nl;
							return ret;
						}
						ret += openRecursiveQueryTag(name, rc.getNodeValue()) + nl;
						for (Node node = firstContentChild(theNode); node != null; node = nextContentSibling(node))
						{
							String characteristicXml = convertNode(node, theNewline);
							if (characteristicXml == null)
							{
								ret = emptyCharacteristicErrorTag("recurse", "returns null") + nl;
								return ret;
							}
							ret += characteristicXml;

						}
						ret += closeQueryTag() + nl;
					}
				}
				catch (RuntimeException e)
				{
					// A failed serialization drops the partial text, so the empty-result error
					// tag below is written; a BadNodeException reaches the outer catch.
					ret = "";
				}
			}
			else
			// not query node
			{
				// Error tag with desc attribute present
				if (isErrorNode(theNode))
				{
					// isError records which close tag must match the open tag written here. A
					// missing desc attribute is written empty.
					Node descAttr = theNode.getAttributes().getNamedItem("desc");
					String descValue = descAttr == null ? "" : descAttr.getNodeValue();
					ret += openCharacteristicErrorTag(name, descValue) + nl;
					isError = true;
				}
				else
				// not error node
				{
					// Attribute names here are matched exactly, so only a lowercase "version"
					// attribute is carried over.
					Node versionAttr = theNode.getAttributes().getNamedItem("version");
					if (versionAttr == null)
					{
						ret += openCharacteristicTag(name) + nl;
						isError = false;
					}
					else
					// with version
					{
						ret += openCharacteristicVersionTag(name, versionAttr.getNodeValue()) + nl;
						isError = false;
					}
				}

				// A BadNodeException from this walk skips the close tag and reaches the outer
				// catch, which discards the partial text for this subtree.
				for (Node node = firstContentChild(theNode); node != null; node = nextContentSibling(node))
				{
					String characteristicXml = convertNode(node, theNewline);
					if (characteristicXml == null)
					{
						ret = emptyCharacteristicErrorTag("recurse", "returns null") + nl;
						return ret;
					}
					ret += characteristicXml;
				}

				if (isError)
				{
					ret += closeCharacteristicErrorTag() + nl;
				}
				else
				{
					ret += closeCharacteristicTag() + nl;
				}
			}

			// Only the query branch can leave ret empty, when an exception drops its text.
			if (ret.length() == 0)
			{
				ret = emptyCharacteristicErrorTag("result", "empty xml") + nl;
			}

			return ret;
		}
		catch (BadNodeException ex)
		{
			// The whole subtree is replaced by one tag without a trailing line feed, whatever the
			// newline flag.
			ret = emptyCharacteristicErrorTag("document", "has a bad node");
			return ret;
		}
	}

	/**
	 * Converts this document to an xml string.
	 * 
	 * @param theNewline
	 *            The flag indicating whether line feeds are added.
	 * 
	 * @return The converted xml text.
	 */
	public String toXml(boolean theNewline)
	{
		// Unlike convertNode(null), this converts every characteristic sibling under the root and
		// always wraps the result in document tags.
		String ret = "";

		String nl = "";
		if (theNewline)
		{
			nl = "\n";
		}

		Node d = document;

		// A text that could not be parsed leaves no document, which gives the "is malformed" form.
		if (d == null)
		{
			return docStartTag() + emptyCharacteristicErrorTag("document", "is malformed") + docEndTag();
		}

		// take the root element of the document
		NodeList nodes = d.getChildNodes();
		if (nodes != null)
		{
			// Takes the Document's first child as the root; any node type can appear there.
			d = nodes.item(0);
		}

		// A document with no child nodes gives the "is empty" form that parse() checks for.
		if (d == null)
		{
			ret = docStartTag() + emptyCharacteristicErrorTag("document", "is empty") + docEndTag();
			return ret;
		}

		// Check document
		if (!isDocument(d))
		{
			ret = docStartTag() + emptyCharacteristicErrorTag("document", "is malformed") + docEndTag();
			return ret;
		}

		// Document has no characteristic child
		// reuse ret here
		ret = "";
		// Looks for the first characteristic at or just below the root; see findCharacteristicNode
		// for how deep it searches.
		Node c = findCharacteristicNode(d);
		if (c == null)
		{
			ret = docStartTag() + emptyCharacteristicErrorTag("document", "has no characteristic") + docEndTag();
			return ret;
		}
		// Get xml from theCharacteristicNode nodes
		for (; c != null; c = nextCharacteristicSibling(c))
		{
			String characteristicXml = convertNode(c, theNewline);
			ret += characteristicXml;
		}
		// Line feeds are added only around the body here, so with theNewline false the output
		// matches the strings parse() compares against.
		ret = docStartTag() + nl + ret + docEndTag() + nl;

		return ret;
	}

	/**
	 * Is this node a characteristic element.
	 * 
	 * @param theNode
	 *            The node.
	 * 
	 * @return boolean true if the given node is a characteristic.
	 */
	public boolean isCharacteristic(Node theNode)
	{
		boolean ret = false;
		if (theNode == null)
		{
		}
		else
		{
			// Local names are compared case-insensitively, so <Characteristic> also matches.
			String s = theNode.getLocalName();
			if (s != null)
			{
				if (s.equalsIgnoreCase(tagCharacteristic))
				{
					ret = true;
				}
				else if (s.equalsIgnoreCase(tagCharacteristicQuery))
				{
					ret = true;
				}
				else if (s.equalsIgnoreCase(tagCharacteristicError))
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Is this node a query node.
	 * 
	 * @param theNode
	 *            : The node.
	 */
	public boolean isQuery(Node theNode)
	{
		boolean ret = false;
		if (theNode == null)
		{
		}
		else
		{
			// Both query forms count, so isQuery is true for a characteristic-query and for a
			// parm-query.
			String s = theNode.getLocalName();
			if (s != null)
			{
				if (s.equalsIgnoreCase(tagCharacteristicQuery))
				{
					ret = true;
				}
				else if (s.equalsIgnoreCase(tagParmQuery))
				{
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Gets the recursive attribute of the specified query node.
	 * 
	 * @param r
	 *            : The target node root.
	 */
	public String getRecursive(Node r)
	{
		// we hope the value is null, if not found
		String ret = null;
		// Returns null for any non-query node, and for a query without a recursive attribute.
		if (isQuery(r))
		{
			NamedNodeMap nnm = r.getAttributes();
			Node n = nnm.getNamedItem("recursive");
			if (n != null)
			{
				ret = n.getNodeValue();
			}
		}
		return ret;
	}

	/**
	 * Gets the version attribute of the specified characteristic node.
	 * 
	 * @param r
	 *            : The target node root.
	 */
	public String getVersion(Node r)
	{
		// we hope the value is null, if not found
		String ret = null;
		// Applies to all three characteristic forms, including query and error elements.
		if (isCharacteristic(r))
		{
			NamedNodeMap nnm = r.getAttributes();
			Node n = nnm.getNamedItem("version");
			if (n != null)
			{
				ret = n.getNodeValue();
			}
		}
		return ret;
	}

	/**
	 * Has this doc been parsed.
	 * 
	 * @return boolean True if parsed.
	 */
	public boolean isParsed()
	{
		return parsed;
	}

	/**
	 * Is this node a error element.
	 * 
	 * @param node
	 * @return boolean true if the given node is a error.
	 */
	public boolean isErrorNode(Node node)
	{
		boolean ret = false;
		if (node == null)
		{
		}
		else
		{
			// Both error forms count; convertNode relies on this to read the desc attribute.
			String s = node.getLocalName();
			if (s != null)
			{
				if (s.equalsIgnoreCase(tagCharacteristicError))
				{
					ret = true;
				}
				else if (s.equalsIgnoreCase(tagParmError))
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Is this node a document element.
	 * 
	 * @param theNode
	 *            The node.
	 * 
	 * @return boolean true if the given node is a document.
	 */
	public boolean isDocument(Node theNode)
	{
		boolean ret = false;
		if (theNode == null)
		{
		}
		else
		{
			// Only the local name is checked, so a prefixed root element also qualifies.
			String s = theNode.getLocalName();
			if (s != null)
			{
				if (s.equalsIgnoreCase(tagDoc))
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Finds the first characteristic node at or below the specified node.
	 * 
	 * @param r
	 *            : The start node, or null for the parsed document.
	 * 
	 * @return The node, or null if no match.
	 */
	public Node findCharacteristicNode(Node r)
	{
		Node ret = null;
		// Returns r itself when it is already a characteristic; a null r starts the search from
		// the parsed document.
		if (isCharacteristic(r))
		{
			ret = r;
		}
		else
		{
			if (r == null)
			{
				r = document;
			}

			if (isCharacteristic(r))
			{
				ret = r;
			}
			else
			{
				/*
				 * Get the first element child. If it is the document element,
				 * step down to its first element child. If that node is
				 * characteristic, return it; otherwise return its first
				 * characteristic child, or null.
				 */
				Node child = firstElementChild(r);
				// When the first element child is the document element, the search steps one level
				// further down. From the Document node the search therefore reaches the root's
				// first element child.
				if (child != null && isDocument(child))
				{
					child = firstElementChild(child);
				}

				if (child == null)
				{
					ret = null;
				}
				else if (isCharacteristic(child))
				{
					// Example: for <wap-provisioningdoc><characteristic
					// type="A"/></wap-provisioningdoc>, starting from the Document node returns
					// the type A element.
					ret = child;
				}
				else
				{
					// Otherwise the search looks one level below that child for a characteristic
					// and goes no deeper; this returns null if none is found.
					NodeList nl = child.getChildNodes();
					if (nl != null)
					{
						// Find the first characteristic child.
						for (int i = 0; i < nl.getLength(); i++)
						{
							Node n = nl.item(i);
							if (isCharacteristic(n))
							{
								ret = n;
								break;
							}
						}
					}
					else
					{
						ret = null;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Finds the next characteristic node which is a sibling of the specified characteristic.
	 * 
	 * @param r
	 *            : The target characteristic node root.
	 * 
	 * @return The node, or null if no match.
	 */
	public Node nextCharacteristicSibling(Node r)
	{
		Node ret = null;
		if (r == null)
		{
		}
		else if (!isCharacteristic(r))
		{
		}
		else
		{
			// Text nodes, such as line breaks between characteristics, are passed over; returns null
			// if the next other sibling is not a characteristic.
			Node n = r.getNextSibling();
			while (n != null && n.getNodeType() == Node.TEXT_NODE)
			{
				n = n.getNextSibling();
			}
			if (n == null)
			{
			}
			else
			{
				if (!isCharacteristic(n))
				{
				}
				else
				{
					ret = n;
				}
			}
		}
		return ret;
	}

	/**
	 * Gets the name attribute of the specified node.
	 * 
	 * Any named class be it a parm, parm-query, parm-error, characteristic,
	 * characteristic-query, or characteristic-error will do.
	 * 
	 * @param r
	 *            : The target node root.
	 */
	public String getName(Node r)
	{
		// we hope the value is null, if not found
		String ret = null;
		if (r == null)
		{
		}
		else
		{
			// Works on any node that has attributes, and matches the attribute name
			// case-insensitively; returns null if there is none.
			NamedNodeMap nnm = r.getAttributes();
			if (nnm != null)
			{
				for (int i = 0; i < nnm.getLength(); i++)
				{
					Node n = nnm.item(i);
					if (n != null)
					{
						String nodeName = n.getNodeName();
						if (nodeName.equalsIgnoreCase(attrName))
						{
							ret = n.getNodeValue();
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Gets the value attribute of the specified node.
	 * 
	 * Any named class be it a parm, parm-query, parm-error will do.
	 * 
	 * @param r
	 *            : The target node root.
	 */
	public String getValue(Node r)
	{
		// we hope the value is null, if not found
		String ret = null;
		// Returns null for any non-parm node, even one that has a value attribute.
		if (!isParm(r))
		{
		}
		else
		{
			NamedNodeMap nnm = r.getAttributes();
			if (nnm != null)
			{
				for (int i = 0; i < nnm.getLength(); i++)
				{
					Node n = nnm.item(i);
					if (n != null)
					{
						String nodeName = n.getNodeName();
						if (nodeName.equalsIgnoreCase(attrValue))
						{
							ret = n.getNodeValue();
							break;
						}
					}
				}
			}
		}
		return ret;

	}

	/**
	 * Is this node a parm element.
	 * 
	 * @param theNode
	 *            The node.
	 * 
	 * @return boolean true if the given node is a parm.
	 */
	public boolean isParm(Node theNode)
	{
		boolean ret = false;
		if (theNode == null)
		{
		}
		else
		{
			// Local names are compared case-insensitively across the parm, parm-query and
			// parm-error forms.
			String s = theNode.getLocalName();
			if (s != null)
			{
				if (s.equalsIgnoreCase(tagParm))
				{
					ret = true;
				}
				else if (s.equalsIgnoreCase(tagParmQuery))
				{
					ret = true;
				}
				else if (s.equalsIgnoreCase(tagParmError))
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Finds the first characteristic or parm child of the specified characteristic node.
	 * 
	 * @param r
	 *            : The target characteristic node.
	 * 
	 * @return The node, or null if no match.
	 */
	public Node firstCharacteristicChild(Node r)
	{
		Node ret = null;
		if (r == null)
		{
		}
		else
		// not null
		{
			if (!isCharacteristic(r))
			{
				// null
			}
			else
			// characteristic
			{

				// Unlike firstContentChild, this passes over non-matching children instead of
				// throwing, and returns the first characteristic or parm child anywhere in the
				// list.
				NodeList nl = r.getChildNodes();
				if (nl != null)
				{
					// Find the first characteristic or parm child.
					for (int i = 0; i < nl.getLength(); i++)
					{
						Node n = nl.item(i);
						if (isCharacteristic(n) || isParm(n))
						{
							ret = n;
							break;
						}
					}
				}
				else
				{
				}
			}

		}
		return ret;
	}

	/**
	 * Finds the next unit node which is a sibling of the specified unit node.
	 * 
	 * @param r
	 *            : The target parm node root.
	 * 
	 * @return The node, or null if no match.
	 */
	public Node nextCharacteristicOrParmSibling(Node r)
	{
		// Like nextContentSibling, but any sibling that is not a characteristic or parm is skipped
		// rather than raising BadNodeException.
		Node ret = null;
		while (r != null)
		{
			r = r.getNextSibling();
			if (r == null)
			{
				break;
			}
			if (r.getNodeType() == Node.TEXT_NODE)
			{
				// do nothing
			}
			else
			// not text node
			{
				if (isCharacteristic(r) || isParm(r))
				{
					ret = r;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Converts this document to an xml string.
	 */
	@Override
	public String toString()
	{
		// Uses no line feeds, which parse() relies on when it compares this output with its
		// error-document strings.
		return toXml(false);
	}
}
