package com.zalvidor.emdk.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * The XmlEditor enables for the creation of a new XML root with names/values used from a earlier retrieved {@link XmlDocument}.
 * 
 * Assists the programmer in the removal of an XML component to allow for replacement (creation) of an XML document.
 */
public class XmlEditor {
	
	/**
	 * Package-visible so XmlElement and XmlParameter can reach the document through their editor.
	 * It is never reassigned after construction.
	 */
	XmlDocument doc;
	
	/**
	 * Construct a new instance of the {@link XmlEditor} class.
	 * @param docIn XML document.
	 */
	public XmlEditor(XmlDocument docIn){
		try {
			doc = docIn;
		} catch(Exception e){
			e.getMessage();
		}
	}
	
	/**
	 * Generates a revised version of the source document with replaced text for the target element instances.
	 * @param targetElement Name of the element.
	 * @param text Replacement text.
	 * @return Revised XML document.
	 */
	public XmlDocument withElementText(String targetElement, String text){
		XmlDocument docOut = null;
		try {
			if (doc != null){
	        	String xml = "";
	        	StringBuilder sb = new StringBuilder();
	        	// The output is rebuilt from header, elements and footer rather than edited in
	        	// place, so the source document is left untouched.
	        	sb.append(XmlDocument.header());
				// Proceed to elements and parameters. Document is non-null.
	    		Node element = doc.firstElement(null);
	    		while (element != null) {
					XmlElement xmlElement = new XmlElement(this, element);
		        	// Name matching here is case-insensitive, while XmlElement.serialize matches
		        	// names exactly.
		        	if (doc.elementName(element).equalsIgnoreCase(targetElement)){
		        		// Set value to the specified field
		        		xmlElement.setText(text);
		        	}
	        		// Null arguments mean no element name equals the target, so each element is
	        		// written with its own description or text.
	        		sb.append(xmlElement.serialize(null, null));
    				element = doc.nextElement(element);
    			}
    			sb.append(XmlDocument.footer());
    			xml = sb.toString();
    			// Construct the document from the xml string
    			docOut = new XmlDocument(xml);
			}
    	} catch (Exception e){}
    	return docOut;
	}
	
	/**
	 * Generates a revised version of the source document with a replaced parameter value for the target element instances.
	 * @param targetElement Name of the element.
	 * @param paramName Name of the parameter to replace.
	 * @param value Replacement value to apply to the parameter.
	 * @return The revised XML document.
	 */
	public XmlDocument withChildReplaced(String targetElement, String paramName, String value){
		XmlDocument docOut = null;
		try {
			if (doc != null){
	        	StringBuilder sb = new StringBuilder();
	        	sb.append(XmlDocument.header());
				// Proceed to elements and parameters. Document is non-null.
	    		Node element = doc.firstElement(null);
	    		while (element != null) {
					XmlElement xmlElement = new XmlElement(this, element);
		        	if (doc.elementName(element).equalsIgnoreCase(targetElement)){
		        		// Set value to the specified field
		        		sb.append(xmlElement.serializeReplacing(paramName, value));
		        	} else {
		        		// Append the current value to the output.
		        		sb.append(xmlElement.serialize(null, null));
		        	}
    				element = doc.nextElement(element);
    			}
    			sb.append(XmlDocument.footer());
    			String xml = sb.toString();
    			// Construct the document from the xml string
    			docOut = new XmlDocument(xml);
			}
    	} catch (Exception e){}
    	return docOut;
	}
	
	/**
	 * Serializes the XML document through the {@link XmlElement} class.
	 * @param doc Document definition.
	 * @param targetElement Target element name.
	 * @param description Description for the target elements.
	 * @return The serialized version of the XML as a string.
	 */
	public String serializeWithValue(XmlDocument doc, String targetElement, String description){
		String xml = null;
		try {
			xml = XmlDocument.header();
			// Proceed to elements and parameters
			Node element = doc.firstElement(null);
			while (element != null) {
				XmlElement xmlElement = new XmlElement(this, element);
				// Passes the target down, so nested elements with the same exact tag name are also
				// rewritten, not just top-level ones.
				xml += xmlElement.serialize(targetElement, description);
				element = doc.nextElement(element);
			}
			xml += XmlDocument.footer();
		} catch(Exception e){
			// Any failure part-way through discards the partial output rather than returning half
			// a document.
			xml = null;
		}
		return xml;
	}
	
	/**
	 * Assembles a version of the external XML document through {@link XmlElement}.
	 * @param doc The document to serialize.
	 * @param root The name of the top-level element to rewrite.
	 * @param paramName Name of the parameter to rewrite.
	 * @param paramValue New parameter value.
	 * @param paramDescription Description of the rewritten parameter.
	 * @return Serialized version of the XML document as a string.
	 */
	public String serializeWithReplacement(XmlDocument doc, String root, String paramName, String paramValue, String paramDescription){
		String xml = null;
		try {
			xml = XmlDocument.header();
			// Proceed to elements and parameters
			Node element = doc.firstElement(null);
			while (element != null) {
				// Only matching top-level elements take the value path. Inside one, children are
				// also serialized with the value, so nested parameters with the target name change
				// too.
				if (doc.elementName(element).equalsIgnoreCase(root)){
	        		// Set value to the specified field
					XmlElement xmlElement = new XmlElement(this, element);
	        		xml += xmlElement.serializeWithValue(paramName, paramValue, paramDescription);
	        	} else {
	        		// Append the current value to the output.
					XmlElement xmlElement = new XmlElement(this, element);
					xml += xmlElement.serialize(null, null);
	    		}
				element = doc.nextElement(element);
			}
			xml += XmlDocument.footer();
		} catch(Exception e){
			xml = null;
		}
		return xml;
	}

	/**
	 * Replace a default token value with the specified replacement token from {@link XmlUtils}.
	 * @param paramNames Names of the raw parameters to replace.
	 * @param values Values to give those parameters.
	 * @return The altered XML document with the correct tokens replaced.
	 */
	public String replaceTokens(String[] paramNames, String[] values){
		String xmlOut = null;
		try {
			// Arrays of unequal length give null. A null array throws and is also swallowed into
			// null.
			if (doc == null || paramNames.length != values.length){
				// The document does not exist, or the token lengths are not equal
				return xmlOut;
			} else {
				// Replace the characters
				xmlOut = doc.toString();
				for (int j = 0; j < paramNames.length; j++){
					// Every occurrence of the raw-parameter markup is replaced as plain text. Replacements
					// are applied in array order, each pass working on the previous pass's output.
					xmlOut = xmlOut.replace(XmlDocument.formatRawParm(paramNames[j]), XmlDocument.formatParm(paramNames[j], values[j]));
				}
			}
		} catch(Exception e){}
		return xmlOut;
	}

	/**
	 * Compiles a list of the names for each element in the source {@link XmlDocument}.
	 * @return Array of strings containing the element names, or null if the input is invalid.
	 */
	public String[] listElementNames(){
		String[] elementList = null;
		try {
			// Create a structure which lists the basic XML elements
			ArrayList<String> outList = new ArrayList<String>();
			if (doc == null){
				// Invalid document
				return elementList;
			}
			Node element = doc.firstElement(null);
			// An empty document gives null, not an empty array.
			if (element == null){
				return elementList;
			}
			// Valid document
			while (element != null) {
				String elementName = doc.elementName(element);
				// Add this top-level element to the list
				outList.add(elementName);
				element = doc.nextElement(element);
			}
			// Once done, convert the ArrayList to a String List
			elementList = outList.toArray(new String[outList.size()]);
		} catch(Exception e){}
		return elementList; 
	}
	
	/**
	 * Retrieves the raw-flagged parameter names of a given element, or null if not found.
	 * @param xmlIn The source document
	 * @param elementInstanceName Element name
	 * @return List of parameter names associated with the element, or null if not found.
	 */
	public String[] getRawParamNames(XmlDocument xmlIn, String elementInstanceName){
		String[] valueList = null;
		try {
			// Proceed to elements and parameters
			Node element = xmlIn.firstElement(null);
			while (element != null) {
				if (xmlIn.elementName(element).equalsIgnoreCase(elementInstanceName)){
					// Return the value list associated with the element
					XmlElement xmlElement = new XmlElement(this, element);
					return xmlElement.getRawParamNames();
				}
				element = xmlIn.nextElement(element);
			}
		} catch(Exception e){}
		return valueList;
	}
	
	/**
	 * Retrieves the children associated with a given element, or null if not found.
	 * @param elementInstanceName Element name
	 * @return List of children associated with the element, or null if not found.
	 */
	public String[] getElementChildren(String elementInstanceName){
		String[] nameList = null;
		try {
			// Proceed to elements and parameters
			Node element = doc.firstElement(null);
			while (element != null) {
				if (doc.elementName(element).equalsIgnoreCase(elementInstanceName)){
					// Return the value list associated with the element
					XmlElement xmlElement = new XmlElement(this, element);
					// Each direct child element becomes a complete, separate document string, each
					// with its own header and footer.
					return xmlElement.serializeChildren(null, null);
				}
				element = doc.nextElement(element);
			}
		} catch(Exception e){}
		return nameList;
	}	
	
	/**
	 * Builds the final form of the XML document.
	 * @param doc The source document
	 * @param tag The tag to check for a match
	 * @param description Description to give each matching tag.
	 * @return {@link XmlDocument} representation of the XML document.
	 */
	public XmlDocument buildDocument(XmlDocument doc, String tag, String description){
		XmlDocument newXml = null;
    	try {
    		// A null from serializeWithValue reaches the XmlDocument constructor; any exception it
    		// throws leaves the result null.
    		String xml = serializeWithValue(doc, tag, description);
    		newXml = new XmlDocument(xml);
    	}catch(Exception e){}
    	return newXml;
	}
	
	/**
	 * Retrieves the text for a single element tag.
	 * @param parentTag Element tag
	 * @return String of the element's text.
	 */
	public String getElementText(String parentTag){
		String elementValue = null;
		try {
			// Proceed to elements and parameters
			Node element = doc.firstElement(null);
			while (element != null) {
				if (doc.elementName(element).equalsIgnoreCase(parentTag)){
					// Return the text associated with the element
					XmlElement xmlElement = new XmlElement(this, element);
					return xmlElement.getText();
				}
				element = doc.nextElement(element);
			}
		} catch(Exception e){}
		return elementValue;
	}
}
