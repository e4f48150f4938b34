package com.zalvidor.emdk.xml;

import org.w3c.dom.Node;

/**
 * Assists the programmer in the splitting and replacement of parameters used in the {@link XmlDocument} by providing an object
 * containing the name/value.
 */
public class XmlParameter {
	
	final XmlEditor owner;
	
	String name;
	/**
	 * Stays null when the node is a parameter without a value; only non-parameter nodes get empty
	 * strings.
	 */
	private String value;
	private boolean hasDesc;
	private boolean raw;
	private String desc;
	/**
	 * Set by the owning XmlElement through setIndex and used to keep document order during
	 * serialization.
	 */
	int index;

	/**
	 * Construct a new instance of the XmlParameter class.
	 * @param xmlEditor XmlEditor to which this object belongs.
	 * @param parmNode Node containing the parameters.
	 */
	public XmlParameter(XmlEditor xmlEditor, Node parmNode){
		owner = xmlEditor;
		index = 0;
		try {
			// Verify that it is a parameter
			if (xmlEditor.doc.isParm(parmNode)){
				// Read the information and populate the group
				name = xmlEditor.doc.parmName(parmNode);
				value = xmlEditor.doc.parmValue(parmNode);
				hasDesc = xmlEditor.doc.hasDescription(parmNode);
				if (hasDesc){
					// A node with hasDescription true but no "desc" attribute gets an empty
					// description.
					Node descNode = parmNode.getAttributes().getNamedItem("desc");
					desc = descNode == null ? "" : descNode.getNodeValue();
				}
				raw = xmlEditor.doc.isRaw(parmNode);
			} else {
				// Set it to some blank data
				name = "";
				value = "";
				hasDesc = false;
				desc = "";
				raw = false;
			}
		} catch (Exception e){
    		e.getMessage();
    	}
	}

	/**
	 * Determine the correct string to use as a value.
	 * @param paramName Name of the parameter to rewrite
	 * @param paramValue Determines the new value to set
	 * @param paramDescription Description of the rewritten parameter
	 * @return Returns a described parameter if paramName matches the name; if not, the current state of the parameter name/value.
	 */
	public String resolveValue(String paramName, String paramValue, String paramDescription){
		String output = null;
		try {
			// Compares names exactly, while serializeReplacing matches case-insensitively. A
			// matching raw parameter is still given a value and description here.
			if (name.equals(paramName)){
				output = XmlDocument.formatDescribedParm(paramName, paramValue, paramDescription);
			} else {
	    		if (raw){
	    			// A raw parameter is written by name only, and its stored value is ignored.
	    			output = XmlDocument.formatRawParm(name);
				} else {
		    		output = XmlDocument.formatParm(name, value);
				}
	    	}
		} catch(Exception e){}
		return output;
	}
	
	/**
	 * Alter the index of the XmlParameter objects.
	 * @param index The new index for the XmlParameter objects
	 */
	public void setIndex(int index) {
		try {
			this.index = index;
		} catch(Exception e){}
	}
	
	/**
	 * Sets the parameter value of the current element.
	 * @param value New value to apply
	 */
	public void setValue(String value) {
		try {
			this.value = value;
		} catch(Exception e){}
	}
	
	/**
	 * 
	 * @return Returns true if the this object has a description, false otherwise
	 */
	public boolean isDescribed(){
		boolean retVal = false;
		try {
			retVal = hasDesc;
		} catch(Exception e){}
		return retVal;
	}
	
	/**
	 * 
	 * @return Returns true if the parameter has a Raw XML flag, false otherwise
	 */
	public boolean isRaw(){
		boolean retVal = false;
		try {
			retVal = raw;
		} catch(Exception e){}
		return retVal;
	}
	
	/**
	 * Assembles a formatted parameter string.
	 * @return String with the parameter represented.
	 */
	public String render(){
		String output = null;
		try {
			if (raw){
				output = XmlDocument.formatRawParm(name);
			} else {
				output = XmlDocument.formatParm(name, value);
			}
		} catch(Exception e){}
		return output;
	}
	
	/**
	 * Assembles a formatted parameter string that includes the description.
	 * @return String with the parameter and its description.
	 */
	public String renderDescribed(){
		String output = null;
		try {
			// desc stays null for a parameter without a description, so callers check isDescribed
			// first.
			output = XmlDocument.formatDescribedParm(name, value, desc);
		} catch(Exception e){}
		return output;
	}
	
	@Override
	public String toString(){
		String descString = null;
		try {
			descString = "Parm: name=" + name + ", value=" + value;
		} catch(Exception e){}
		return descString;
	}
}
