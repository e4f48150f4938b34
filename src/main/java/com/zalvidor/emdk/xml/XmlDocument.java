/*
 * Adapts ProvisioningDocParser to the names that the editing classes use, without adding
 * behaviour. The static methods return tag strings that callers join into a document, and the
 * instance methods parse the text once in the constructor and then read nodes of the parsed tree.
 * A caller walks the tree with firstElement and nextElement over characteristics and with
 * firstChild and nextChild inside one, then reads each node with the name, text, fallback and parm
 * accessors.
 */
package com.zalvidor.emdk.xml;

import org.w3c.dom.Node;

/**
 * A wap-provisioningdoc under the names that the editing classes use: a characteristic is an
 * element whose type is its name and whose version is its text, characteristic-error and
 * parm-error are described, the query forms are raw, and recursive is the fallback. Each member
 * hands on to ProvisioningDocParser.
 */
public class XmlDocument extends ProvisioningDocParser {

	public static final String EMPTY = "";

	/**
	 * Parsing happens in the super constructor, so isLoaded and the node accessors reflect this
	 * one text for the object's whole life.
	 */
	public XmlDocument(String xml){
		super(xml);
	}

	public static String header(){
		return docStartTag();
	}

	public static String footer(){
		return docEndTag();
	}

	/**
	 * Open tags from this group are meant to be closed by closeElement. The described and raw
	 * groups close with their own close forms.
	 */
	public static String openElement(String name){
		return openCharacteristicTag(name);
	}

	public static String openElementWithText(String name, String text){
		return openCharacteristicVersionTag(name, text);
	}

	public static String closeElement(){
		return closeCharacteristicTag();
	}

	public static String openDescribedElement(String name, String description){
		return openCharacteristicErrorTag(name, description);
	}

	public static String closeDescribedElement(){
		return closeCharacteristicErrorTag();
	}

	public static String openRawElement(String name){
		return openQueryTag(name);
	}

	public static String openRawElementWithFallback(String name, String fallback){
		return openRecursiveQueryTag(name, fallback);
	}

	public static String rawElement(String name){
		return emptyQueryTag(name);
	}

	public static String rawElementWithFallback(String name, String fallback){
		return emptyRecursiveQueryTag(name, fallback);
	}

	public static String closeRawElement(){
		return closeQueryTag();
	}

	public static String formatParm(String name, String value){
		return emptyParmTag(name, value);
	}

	public static String formatDescribedParm(String name, String value, String description){
		return parmErrorTag(name, value, description);
	}

	public static String formatRawParm(String name){
		return emptyParmQueryTag(name);
	}

	/**
	 * The tests show this is false for text that is not XML, such as "not <xml", and true for a
	 * well-formed provisioning document.
	 */
	public boolean isLoaded(){
		return isParsed();
	}

	/**
	 * Passing false gives the same single-line text that toString gives in the tests.
	 */
	public String toXmlString(boolean newline){
		return toXml(newline);
	}

	/**
	 * Starts a walk at the given node. Pass each result to nextElement to reach later
	 * characteristics at the same level.
	 */
	public Node firstElement(Node start){
		return findCharacteristicNode(start);
	}

	public Node nextElement(Node element){
		return nextCharacteristicSibling(element);
	}

	public Node firstChild(Node element){
		return firstCharacteristicChild(element);
	}

	/**
	 * Unlike nextElement, this also stops on parm siblings, so a walk begun with firstChild visits
	 * both nested characteristics and parms.
	 */
	public Node nextChild(Node child){
		return nextCharacteristicOrParmSibling(child);
	}

	public boolean isElement(Node node){
		return isCharacteristic(node);
	}

	public String elementName(Node element){
		return getType(element);
	}

	public String getElementText(Node element){
		return getVersion(element);
	}

	public boolean isRaw(Node node){
		return isQuery(node);
	}

	public boolean hasDescription(Node node){
		return isErrorNode(node);
	}

	public String getFallback(Node node){
		return getRecursive(node);
	}

	public String parmName(Node parm){
		return getName(parm);
	}

	public String parmValue(Node parm){
		return getValue(parm);
	}
}
