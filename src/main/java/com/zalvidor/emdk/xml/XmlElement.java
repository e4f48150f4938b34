package com.zalvidor.emdk.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Assists the programmer in the serialization of an XML document into instances of XmlElement
 * <p />
 * For each parsed element in the XML document, this class will create a XmlElement which in turn
 * may have other XmlElements and XmlParameters outlined within them.  This is how the entire tree
 * is build into structures for serialization.
 */
public class XmlElement {
	
	final XmlEditor editor;

	private String tagName;
	private String text;
	private String description = "";
	/**
	 * Position among all direct children of the parent, with parameters and elements counted
	 * together. Serialization uses it to keep the source order.
	 */
	private int index;
	
	private String fallback = "";
	private boolean hasDescription;
	private boolean raw;
	private int position;
	private boolean selfClosing = false;
	
	private ArrayList<XmlElement> children;
	private ArrayList<XmlParameter> params;
	
	/**
	 * Construct a new instance of the XmlElement class.
	 * @param editor The {@link XmlEditor} associated with the XmlElement.
	 * @param element Node representing a single XML element.
	 */
	public XmlElement(XmlEditor editor, Node element){
		this.editor = editor;
        try {
        	description = "";
        	fallback = "";
        	selfClosing = false;
        	text = "";
        	index = 0;
        	position = 0;
        	// Verify that the node is at the level of an element
    		if (editor.doc.isElement(element)){
	    		// Determine the tag and fallback
	    		tagName = editor.doc.elementName(element);
	    		hasDescription = editor.doc.hasDescription(element);
	    		// A described element without a desc attribute keeps the empty description.
	    		if (hasDescription && element.getAttributes().getNamedItem("desc") != null){
	    			description = element.getAttributes().getNamedItem("desc").getNodeValue();
	    		}
	    		raw = editor.doc.isRaw(element);
	    		fallback = editor.doc.getFallback(element);
	    		text = editor.doc.getElementText(element);
				String elementText = XmlDocument.nodeToString(element);
				// Looks at the character just before the first '>' to tell "<x/>" from "<x>". A
				// missing '>' throws here, and the exception is swallowed.
				if (elementText.charAt(elementText.indexOf(">") - 1) == '/'){
					selfClosing = true;
				} else {
					selfClosing = false;
				}
	    		
	    		// Initialize the lists
	    		children = new ArrayList<XmlElement>();
	    		params = new ArrayList<XmlParameter>();
	    		
	    		// Create the parameter and child element objects.
    			Node parmNode = editor.doc.firstChild(element);
				while (parmNode != null) {
					if (editor.doc.isParm(parmNode)){
						// Add the parameter
						addParam(new XmlParameter(editor, parmNode));
					} else
					if (editor.doc.isElement(parmNode)){
						// New element!
						addChild(new XmlElement(editor, parmNode));
					}
					parmNode = editor.doc.nextChild(parmNode);
				}
    		}
    	} catch (Exception e){
    		e.getMessage();
    	}
	}
	
	private int childCount(){
		// Throws if the lists were never created, which happens when the node was not an element.
		return (params.size() + children.size());
	}
	
	/**
	 * 
	 * @return Returns the text of the XmlElement, or null if it doesn't exist.
	 */
	public String getText(){
		String output = null;
		try {
			output = text;
		} catch(Exception e){}
		return output;
	}

	/**
	 * Assembles a portion of the XML document to string format.
	 * @param targetElement Name of the elements which will be described in the final document.
	 * @param targetDescription Description of those elements
	 * @return String containing the representation of the XML document as assembled.
	 */
	public String serialize(String targetElement, String targetDescription){
		String output = null;
		try {
			StringBuilder sb = new StringBuilder();
    		
    		if (tagName.equals(targetElement)){
    			sb.append(XmlDocument.openDescribedElement(tagName, targetDescription));
    		} else if (hasDescription && !raw){
    			sb.append(XmlDocument.openDescribedElement(tagName, description));
    		} else {
	    		if (raw && !hasDescription && selfClosing){
	    			if (fallback == null){
	    				sb.append(XmlDocument.rawElement(tagName));
	    			} else {
	    				sb.append(XmlDocument.rawElementWithFallback(tagName, fallback));
	    			}
	    			// A self-closing raw element has no body, so the method returns early and no
	    			// closing tag is written.
	    			return sb.toString();
	    		} else if (raw && !hasDescription && !selfClosing) {
		    		if (fallback == null){
		    			sb.append(XmlDocument.openRawElement(tagName));
		    		} else {
		    			sb.append(XmlDocument.openRawElementWithFallback(tagName, fallback));
		    		}
	    		} else {
		    		if (text == null){
		    			sb.append(XmlDocument.openElement(tagName));
		    		} else {
		    			sb.append(XmlDocument.openElementWithText(tagName, text));
		    		}
	    		}
    		}
    		// Rebuilds the source order. For each slot i, the parameter with that index is
    		// written, or else the child element with that index. This is O(n²) in the number of
    		// children.
    		for (int i = 0; i < childCount(); i++){
    			boolean found = false;
    			for (int j = 0; j < params.size(); j++){
	    			if (params.get(j).index == i){
	    				if  (!params.get(j).isDescribed()){
	    					sb.append(params.get(j).render());
	    				} else {
	    					sb.append(params.get(j).renderDescribed());
	    				}
	    				found = true;
	    				break;
	    			}
	    		}
    			if (!found){
	    			for (int j = 0; j < children.size(); j++){
		    			if (children.get(j).index == i){
		    				sb.append(children.get(j).serialize(targetElement, targetDescription));
		    				break;
		    			}
		    		}
    			}
    		}
    		// The closing form must follow the same branch that chose the opening form above, or
    		// the tags will not pair up.
    		if (tagName.equals(targetElement) || (hasDescription && !raw)){
    			sb.append(XmlDocument.closeDescribedElement());
    		} else {
	    		if (raw && !hasDescription && !selfClosing){
	    			sb.append(XmlDocument.closeRawElement());
	    		} else {
	    			sb.append(XmlDocument.closeElement());
	    		}
    		}
			output = sb.toString();
		} catch(Exception e){}
		return output;
	}
	
	/**
	 * Assembles a portion of the XML document to string format.
	 * @param paramName Name of the parameter to rewrite.
	 * @param paramValue New value of the parameter
	 * @param paramDescription Description of the rewritten parameter
	 * @return String containing the representation of the XML document as assembled.
	 */
	public String serializeWithValue(String paramName, String paramValue, String paramDescription){
		String output = null;
		try {
			StringBuilder sb = new StringBuilder();

    		if (hasDescription && !raw){
    			sb.append(XmlDocument.openDescribedElement(tagName, description));
    		} else {
	    		if (raw && !hasDescription && selfClosing){
	    			if (fallback == null){
	    				sb.append(XmlDocument.rawElement(tagName));
	    			} else {
	    				sb.append(XmlDocument.rawElementWithFallback(tagName, fallback));
	    			}
	    			return sb.toString();
	    		} else if (raw && !hasDescription && !selfClosing) {
		    		if (fallback == null){
		    			sb.append(XmlDocument.openRawElement(tagName));
		    		} else {
		    			sb.append(XmlDocument.openRawElementWithFallback(tagName, fallback));
		    		}
	    		} else {
		    		if (text == null){
		    			sb.append(XmlDocument.openElement(tagName));
		    		} else {
		    			sb.append(XmlDocument.openElementWithText(tagName, text));
		    		}
	    		}
    		}
    		for (int i = 0; i < childCount(); i++){
    			boolean found = false;
    			for (int j = 0; j < params.size(); j++){
	    			if (params.get(j).index == i){
	    				if  (!params.get(j).isDescribed()){
	    					sb.append(params.get(j).resolveValue(paramName, paramValue, paramDescription));
	    				} else {
	    					sb.append(params.get(j).renderDescribed());
	    				}
	    				found = true;
	    				break;
	    			}
	    		}
    			if (!found){
	    			for (int j = 0; j < children.size(); j++){
		    			if (children.get(j).index == i){
		    				sb.append(children.get(j).serializeWithValue(paramName, paramValue, paramDescription));
		    				break;
		    			}
		    		}
    			}
    		}
    		// The closing form follows the branch that chose the opening form above, so an element
    		// that is both described and raw is closed as the plain element it was opened as.
    		if ((!hasDescription && !raw) || (hasDescription && raw)){
    			sb.append(XmlDocument.closeElement());
    		} else if (hasDescription && !raw){
    			sb.append(XmlDocument.closeDescribedElement());
    		} else if (raw && !hasDescription && !selfClosing){
    			sb.append(XmlDocument.closeRawElement());
    		}
			output = sb.toString();
		} catch(Exception e){}
		return output;
	}

	/**
	 * Alters the index location of the XmlElement.
	 * @param index The new index value for the element.
	 */
	public void setIndex(int index) {
		try {
			this.index = index;
		} catch(Exception e){}
	}
	
	/**
	 * Adds a child element to the current XmlElement object.
	 * @param child The XmlElement to include as a child
	 */
	public void addChild(XmlElement child){
		try {
			child.setIndex(childCount());
			children.add(child);
		} catch(Exception e){
			e.getMessage();
		}
	}
	
	/**
	 * Add parameter.
	 * @param param Parameters to add
	 */
	public void addParam(XmlParameter param){
		try {
			param.setIndex(childCount());
			params.add(param);
		} catch(Exception e){
			e.getMessage();
		}
	}
	
	/**
	 * Incorporates supplied text into the text field.
	 * @param text Text to incorporate
	 */
	public void setText(String text) {
		try {
			this.text = text;
		} catch(Exception e){}
	}

	/**
	 * Collects the names of the parameters that carry the raw flag.
	 * @return Array of strings with the names of the raw-flagged parameters.
	 */
	public String[] getRawParamNames() {
		String[] paramArray = null;
		try {
			ArrayList<String> outList = new ArrayList<String>();
			for (int i = 0; i < params.size(); i++){
				if (params.get(i).isRaw()){
					outList.add(params.get(i).name);
				}
			}
			paramArray = outList.toArray(new String[outList.size()]);
		} catch(Exception e){
		}
		return paramArray;
	}

	/**
	 * Serializes each child element into its own XML document string.
	 * @param targetElement Element name passed on to each child's serialization.
	 * @param targetDescription Description passed on to each child's serialization.
	 * @return String array containing the parsed XML component.
	 */
	public String[] serializeChildren(String targetElement, String targetDescription) {
		String childArray[] = null;
		try {
			StringBuilder sb = new StringBuilder();
			ArrayList<String> outList = new ArrayList<String>();
			for (int i = 0; i < children.size(); i++){
				sb.append(XmlDocument.header());
				sb.append(children.get(i).serialize(targetElement, targetDescription));
				sb.append(XmlDocument.footer());
				outList.add(sb.toString());
				sb.setLength(0);
			}
			childArray = outList.toArray(new String[outList.size()]);
			return childArray;
		} catch(Exception e){}
		return childArray;
	}
	
	/**
	 * 
	 * @param paramName Parameter name
	 * @param value Parameter value
	 * @return String representation of the resulting document.
	 */
	public String serializeReplacing(String paramName, String value) {
		// Convert this list of instances into a string data.
		StringBuilder sb = new StringBuilder();

		if (hasDescription && !raw){
			sb.append(XmlDocument.openDescribedElement(tagName, description));
		} else {
			// As in serialize, only a self-closing raw element without a description is written
			// in short form; any other raw element keeps its children.
			if (raw && !hasDescription && selfClosing){
    			if (fallback == null){
    				sb.append(XmlDocument.rawElement(tagName));
    			} else {
    				sb.append(XmlDocument.rawElementWithFallback(tagName, fallback));
    			}
    			return sb.toString();
    		} else if (raw && !hasDescription){
    			if (fallback == null){
    				sb.append(XmlDocument.openRawElement(tagName));
    			} else {
    				sb.append(XmlDocument.openRawElementWithFallback(tagName, fallback));
    			}
    		} else if (text == null){
    			sb.append(XmlDocument.openElement(tagName));
    		} else {
    			sb.append(XmlDocument.openElementWithText(tagName, text));
    		}
		}
		for (int i = 0; i < childCount(); i++){
			boolean found = false;
			for (int j = 0; j < params.size(); j++){
    			if (params.get(j).index == i){
    				if (params.get(j).name.equalsIgnoreCase(paramName)){
    					// Set the value as required
    					params.get(j).setValue(value);
    				}
    				if  (!params.get(j).isDescribed()){
    					sb.append(params.get(j).render());
    				} else {
    					sb.append(params.get(j).renderDescribed());
    				}
    				found = true;
    				break;
    			}
    		}
			if (!found){
				// Look into the child element matrix and set as appropriate.
	    		for (int j = 0; j < children.size(); j++){
	    			if (children.get(j).index == i){
	    				sb.append(children.get(j).serializeReplacing(paramName, value));
	    				break;
	    			}
	    		}
			}
		}
		// The closing form follows the branch that chose the opening form above, or the tags will
		// not pair up.
		if (raw && !hasDescription){
			sb.append(XmlDocument.closeRawElement());
		} else if (!hasDescription || raw){
			sb.append(XmlDocument.closeElement());
		} else {
			sb.append(XmlDocument.closeDescribedElement());
		}
		return sb.toString();
	}
	
	
	@Override
	public String toString(){
		String data = null;
		try {
			StringBuilder sb = new StringBuilder();
			String prefix = "Char: Type=" + tagName;
			sb.append(prefix + "\n\n");
			for (int j = 0; j < params.size(); j++){
				sb.append(prefix + "; " + params.get(j).toString());
				sb.append("\n");
				sb.append("\n");
			}
			for (int j = 0; j < children.size(); j++){
				sb.append(prefix + "; " + children.get(j).toString());
			}
			data = sb.toString();
		} catch(Exception e){}
		return data;
	}
}
