package com.zalvidor.emdk.xml;

import org.w3c.dom.Node;

/**
 * Static utility methods for performing various XML manipulation operations on {@link XmlDocument}.
 */
public class XmlUtils {
	
	/**
	 * Returns a XML document in which each element with the defined tag is given the description.
	 * @param source The source document.
	 * @param tag The tag of all elements to consider.
	 * @param description The description to give each element.
	 * @return The resulting {@link XmlDocument}.
	 */
	public static XmlDocument describeElement(XmlDocument source, String tag, String description){
		// Stays null whenever the document is missing, not loaded, or any step throws; the catch
		// below swallows every exception.
		XmlDocument docOut = null;
		try {
			if (source == null || !source.isLoaded()){
				// Not created the document yet
				return null;
			}
			XmlEditor xe = new XmlEditor(source);
			// The editor keeps its own reference to source, but buildDocument serializes from the
			// source argument passed here.
			docOut = xe.buildDocument(source, tag, description);
		} catch(Exception e){}
		return docOut;
	}	
	
	/**
	 * Returns a XML document in which a parameter of the matching top-level elements is given a new value.
	 * @param source Source document.
	 * @param elementName Name of the top-level element to search for.
	 * @param paramName Name of the parameter whose value will be replaced.
	 * @param value The new parameter value.
	 * @return The resulting {@link XmlDocument}.
	 */
	public static XmlDocument replaceChildElement(XmlDocument source, String elementName, String paramName, String value){
		XmlDocument docOut = null;
		try {
			if (source == null || !source.isLoaded()){
				// Not created the document yet
				return null;
			}
			XmlEditor xe = new XmlEditor(source);
			// Only top-level elements whose name matches elementName, ignoring case, have the
			// named parameter rewritten; all other elements are copied unchanged.
			docOut = xe.withChildReplaced(elementName, paramName, value);
		} catch(Exception e){
		}
		return docOut;
	}

	/**
	 * Serializes the document, rewriting a parameter of the matching top-level elements with a description.
	 * 
	 * @param source The {@link XmlDocument} to serialize.
	 * @param root Name of the top-level element to search for.
	 * @param paramName Name of the parameter to rewrite.
	 * @param paramValue The new parameter value.
	 * @param paramDescription The description of the rewritten parameter.
	 * @return Returns the serialized document as a string.
	 */
	
	public static String serializeWithReplacement(XmlDocument source, String root, String paramName, String paramValue, String paramDescription){
		String output = null;
		try {
			if (source == null || !source.isLoaded()){
				// Not created the document yet
				return null;
			}
			XmlEditor xe = new XmlEditor(source);
			// Returns a string, not a document, so the result is never re-parsed and a malformed
			// rewrite is not caught here.
			output = xe.serializeWithReplacement(source, root, paramName, paramValue, paramDescription);
		} catch(Exception e){}
		return output;
	}
	
	/**
	 * Constructs a XML document containing a single element, appended to an existing document if one is given.
	 * @param out The existing document, or null to start a new one.
	 * @param root The name of the single tag/element.
	 * @param description The description of the tag/element, or null for a plain one.
	 * @param names Array of property names.
	 * @param values Array of property values.
	 * @param paramDescriptions Array of property descriptions.
	 * @return A string representing the constructed XML document.
	 */
	public static String buildElementString(XmlDocument out, String root, String description, String[] names, String[] values, String[] paramDescriptions){
		// Construct an XML document containing with the root-tag specified and the specified number of parameters containing the specified values.
		String xmlData = null;
		try {
			// A null document starts a fresh header/footer pair; a non-null one must be loaded, or
			// null is returned.
			if (out != null){
				if (out != null && !out.isLoaded()){
					return xmlData;
				}
				// Document exists
				xmlData = out.toXml(false);
				String tokenData = buildElementMarkup(root, description, names, values, paramDescriptions);
				// Cuts the serialized text at its last '<', which drops the final closing tag,
				// then inserts the new element and appends a new footer. This relies on
				// toXml(false) ending with exactly the tag that footer() writes back.
				xmlData = xmlData.substring(0,xmlData.lastIndexOf("<")) + tokenData + XmlDocument.footer();
			} else {
				xmlData = XmlDocument.header() + buildElementMarkup(root, description, names, values, paramDescriptions) + XmlDocument.footer();
			}
		} catch(Exception e){}
		return xmlData;
	}
	
	/**
	 * Updates a XML document with specified token-replacement values.
	 * @param source The XML document with the tokens.
	 * @param paramNames Names of the raw parameters to find and replace.
	 * @param values Values to give those parameters.
	 * @return The XML document with the tokens replaced.
	 */
	public static String replaceTokens(XmlDocument source, String[]paramNames, String[]values){
		String docXmlOut = null;
		try {
			// Unlike the other methods, a missing or unloaded document falls through and returns
			// null.
			if (source != null && source.isLoaded()){
				// Document exists
				XmlEditor xe = new XmlEditor(source);
				docXmlOut = xe.replaceTokens(paramNames, values);
			}
		} catch(Exception e){}
		return docXmlOut;
	}
	
	
	/**
	 * Generate an XML snippet for a single element.
	 * @param root The root-level tag.
	 * @param description The description of the root-level tag, or null for a plain one.
	 * @param names List of property names to use for parameters.
	 * @param values List of property values to use for parameters.
	 * @param paramDescriptions List of property descriptions to use for parameters.
	 * @return A string representing the XML, or an empty string if an array is missing or the lengths differ.
	 */
	private static String buildElementMarkup(String root, String description, String[] names, String[] values, String[] paramDescriptions){
		String paramList = "";
		try {
			StringBuilder sb = new StringBuilder();
			// Ensure the lengths of the arrays are equal.
			if ((names.length != values.length) || (paramDescriptions.length != names.length) || (paramDescriptions.length != values.length)){
				return "";
			}
			// A null description selects the plain element form; any non-null description, even an
			// empty one, selects the described form. The closing tag below must use the same choice.
			if (description != null){
				sb.append(XmlDocument.openDescribedElement(root, description));
			} else {
				sb.append(XmlDocument.openElement(root));
			}
			for (int j = 0; j < names.length; j++){
				// A null description writes a plain name/value parameter; any other value is passed
				// as the parameter's description.
				if (paramDescriptions[j] == null){
					sb.append(XmlDocument.formatParm(names[j], values[j]));
				} else {
					sb.append(XmlDocument.formatDescribedParm(names[j], values[j], paramDescriptions[j]));
				}
			}
			if (description != null){
				sb.append(XmlDocument.closeDescribedElement());
			} else {
				sb.append(XmlDocument.closeElement());
			}
			paramList = sb.toString();
		} catch(Exception e){}
		return paramList;
	}

	/**
	 * Retrieves the names of all children of the root-level XML element.
	 * @param source The source document.
	 * @return Array of strings containing the names of the child elements.
	 */
	public static String[] listChildNames(XmlDocument source){
		String[] nameList = null;
		try {
			// Returns null for a missing or unloaded document, and also when the document has no
			// top-level elements.
			if (source != null && source.isLoaded()){
				// Create a structure which lists the basic XML elements
				XmlEditor xe = new XmlEditor(source);
				nameList = xe.listElementNames();
			}
		} catch(Exception e){}
		return nameList;
	}

	/**
	 * Retrieves the names of the raw-flagged parameters of a specified element.
	 * @param source The source document.
	 * @param elementInstanceName The element to retrieve values for.
	 * @return Array of strings containing the applicable parameter names for the specified element.
	 */
	public static String[] getRawParamNames(XmlDocument source, String elementInstanceName){
		String[] nameList = null;
		try {
			if (source == null || !source.isLoaded()){
				// Not created the document yet
				return null;
			}
			XmlEditor xe = new XmlEditor(source);
			// Only the first top-level element whose name matches, ignoring case, is examined.
			nameList = xe.getRawParamNames(source, elementInstanceName);
		} catch(Exception e){}
		return nameList;
	}
	
	
	/**
	 * Retrieves the text associated with the given element.
	 * @param source Source document.
	 * @param elementName Element name.
	 * @return String containing value associated with the element.
	 */
	public static String getElementText(XmlDocument source, String elementName){
		String elementText = null;
		try {
			if (source == null || !source.isLoaded()){
				// Not created the document yet
				return null;
			}
			XmlEditor xe = new XmlEditor(source);
			// Only the first top-level element whose name matches, ignoring case, is read; null if
			// none matches.
			elementText = xe.getElementText(elementName);
		} catch(Exception e){}
		return elementText;
	}	
	
	
	/**
	 * Sets the text of all top-level elements with the given name.
	 * @param xmlIn The XML document.
	 * @param elementName The element name.
	 * @param text The new element text.
	 * @return The resulting XML document.
	 */
	public static XmlDocument setElementText(XmlDocument xmlIn, String elementName, String text){
		XmlDocument valueDoc = null;
		try {
			if (xmlIn == null || !xmlIn.isLoaded()){
				// Not created the document yet
				return null;
			}
			XmlEditor xe = new XmlEditor(xmlIn);
			// Sets the text of every matching top-level element; parameters are left unchanged.
			valueDoc = xe.withElementText(elementName, text);
		} catch(Exception e){}
		return valueDoc;
	}
	
	
	/**
	 * Constructs a XML document based on a previously-generated string.
	 * @param xmlIn The source document.
	 * @param root The name of the top-level element.
	 * @param description The description of the element, or null for a plain one.
	 * @param names Array of property names.
	 * @param values Array of property values.
	 * @param paramDescriptions Array of property descriptions.
	 * @return The resulting XML document.
	 */
	public static XmlDocument buildElementDocument(XmlDocument xmlIn, String root, String description, String[] names, String[] values, String[] paramDescriptions){
		XmlDocument docOut = null;
		try {
			// A null xmlIn is allowed here and means a new single-element document is built.
			if (xmlIn != null && !xmlIn.isLoaded()){
				// Error creating the document
				return docOut;
			}
			String xmlStr = buildElementString(xmlIn, root, description, names, values, paramDescriptions);
			// A null or empty markup string still reaches the XmlDocument constructor; only a
			// loaded result is returned.
			XmlDocument docTemp = new XmlDocument(xmlStr);
			if (docTemp != null && docTemp.isLoaded()){
				docOut = docTemp;
			}
		} catch(Exception e){}
		return docOut;
	}

	/**
	 * Retrieves the first instance of a parameter value.
	 * @param xmlIn The XML document.
	 * @param parameterName The parameter to search for.
	 * @return The resulting parameter value as a string.
	 */
	public static String getAttributeValue(XmlDocument xmlIn, String parameterName){
		String parmResult = null;
		try {
			if (xmlIn == null || !xmlIn.isLoaded()){
				// Not created the document yet
				return null;
			}
			// The search is depth-first by document order: every direct child of the first
			// top-level element is checked before the next element. The first parameter whose name
			// matches, ignoring case, wins.
			Node elementNode = xmlIn.firstElement(null);
    		while (elementNode != null) {
    			Node parmNode = xmlIn.firstChild(elementNode);
					while (parmNode != null) {
						// Evaluate the current value. Proceed to the next
						if (xmlIn.isParm(parmNode) && xmlIn.parmName(parmNode).equalsIgnoreCase(parameterName)){
							parmResult = xmlIn.parmValue(parmNode);
							return parmResult;
						}
						parmNode = xmlIn.nextChild(parmNode);
					}
				elementNode = xmlIn.nextElement(elementNode);
			}
		}
		catch(Exception ex){}
		return parmResult;
	}
	
	/**
	 * Retrieves the list of children for a given element.
	 * @param xmlIn Source document.
	 * @param elementName Element name.
	 * @return List of child elements as strings, or null if not found.
	 */
	public static String[] getElementChildren(XmlDocument xmlIn, String elementName){
		String[] nameList = null;
		try {
			if (xmlIn == null || !xmlIn.isLoaded()){
				// Not created the document yet
				return null;
			}
			XmlEditor xe = new XmlEditor(xmlIn);
			nameList = xe.getElementChildren(elementName);
		} catch(Exception e){}
		return nameList;
	}
}
