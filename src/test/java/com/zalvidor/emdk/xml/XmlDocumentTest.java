/*
 * Checks XmlDocument parsing and serializing, and the XmlUtils edits the service relies on. Each
 * case builds a document from text and compares its toString output, or an edit's output, with
 * exact expected text. Input that cannot be parsed, or that breaks the provisioning shape, is
 * replaced by a one-characteristic error document, so callers always get serializable XML back.
 */
package com.zalvidor.emdk.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XmlDocumentTest {

	/**
	 * Wraps a body in the wap-provisioningdoc root that every parsed document must have.
	 */
	static String doc(String body){
		return "<wap-provisioningdoc>" + body + "</wap-provisioningdoc>";
	}

	@Test
	public void roundTripsEachCharacteristicAndParmForm(){
		String xml = doc("<characteristic type=\"Clock\" version=\"1.0\"><parm name=\"TimeZone\" value=\"GMT\"/><parm name=\"Date\" value=\"2026-12-18\"/></characteristic>"
				+ "<characteristic-query type=\"DataWedge\"><parm-query name=\"Version\"/></characteristic-query>"
				+ "<characteristic-query type=\"Wifi\" recursive=\"true\"/>");
		XmlDocument document = new XmlDocument(xml);

		assertTrue(document.isLoaded());
		// Serializing right after parsing must reproduce the input exactly, for the plain, query
		// and recursive-query forms alike.
		assertEquals(xml, document.toString());
		// rebuilt element by element, as the service's edits are
		assertEquals(xml, XmlUtils.setElementText(document, "None", "2.0").toString());

		// Entities in attribute values are written back escaped, so &amp;, &lt;, &gt; and &quot;
		// survive the round trip unchanged.
		String escaped = doc("<characteristic type=\"A\"><parm name=\"B\" value=\"x &amp; &lt;y&gt; &quot;z&quot;\"/></characteristic>");
		assertEquals(escaped, new XmlDocument(escaped).toString());
		// Whitespace between elements is dropped, and a self-closed characteristic comes back as
		// an open and close pair.
		assertEquals(doc("<characteristic type=\"A\"><parm name=\"B\" value=\"1\"/></characteristic><characteristic type=\"C\"></characteristic>"),
				new XmlDocument("<wap-provisioningdoc>\n  <characteristic type=\"A\">\n    <parm name=\"B\" value=\"1\"/>\n  </characteristic>\n"
						+ "  <characteristic type=\"C\"/>\n</wap-provisioningdoc>").toString());
	}

	@Test
	public void parseSubstitutesErrorDocuments(){
		// A root with no characteristic is a semantic error, while a wrong root element is a
		// syntax error.
		assertEquals(doc("<characteristic-error type=\"XmlParser Semantic Error\" desc=\"has no characteristic\"></characteristic-error>"),
				new XmlDocument("<wap-provisioningdoc/>").toString());
		assertEquals(doc("<characteristic-error type=\"XmlParser Syntax Error\" desc=\"is malformed\"></characteristic-error>"),
				new XmlDocument("<doc><characteristic type=\"A\"/></doc>").toString());
		// An unknown child element gives the bad-node error under a plain characteristic and under
		// a query characteristic alike.
		assertEquals(doc("<characteristic-error type=\"XmlParser Syntax Error\" desc=\"has a bad node\"></characteristic-error>"),
				new XmlDocument(doc("<characteristic type=\"A\"><bogus/></characteristic>")).toString());
		assertEquals(doc("<characteristic-error type=\"XmlParser Syntax Error\" desc=\"has a bad node\"></characteristic-error>"),
				new XmlDocument(doc("<characteristic-query type=\"A\"><bogus/></characteristic-query>")).toString());
	}

	@Test
	public void missingTypeAndValueBecomeErrorTags(){
		// A missing type does not fail the whole parse. Only that characteristic is replaced, with
		// type "unknown".
		assertEquals(doc("<characteristic-error type=\"unknown\" desc=\"missing characteristic\"/>"),
				new XmlDocument(doc("<characteristic version=\"1\"/>")).toString());
		// A parm without a value keeps its name but becomes a parm-error.
		assertEquals(doc("<characteristic type=\"A\"><parm-error name=\"B\" desc=\"missing value\"/></characteristic>"),
				new XmlDocument(doc("<characteristic type=\"A\"><parm name=\"B\"/></characteristic>")).toString());
	}

	@Test
	public void textThatIsNotXmlIsNotLoaded(){
		assertFalse(new XmlDocument("not <xml").isLoaded());
		// The edit helpers return null, not an exception, for a document that failed to load.
		assertEquals(null, XmlUtils.getElementText(new XmlDocument("not <xml"), "A"));
		assertEquals(doc("<characteristic-error type=\"document\" desc=\"is malformed\"/>"), new XmlDocument("not <xml").toString());
	}

	@Test
	public void editsThatTheServiceRestsOn(){
		XmlDocument query = new XmlDocument(doc("<characteristic type=\"A\"><parm-query name=\"Version\"/><parm-query name=\"Name\"/></characteristic>"));
		// Each name in the first array turns the parm-query of that name into a parm holding the
		// value at the same index.
		assertEquals(doc("<characteristic type=\"A\"><parm name=\"Version\" value=\"1.0\"/><parm name=\"Name\" value=\"x\"/></characteristic>"),
				XmlUtils.replaceTokens(query, new String[] { "Version", "Name" }, new String[] { "1.0", "x" }));
		// Backslashes and "$1" are copied literally, so values are never read as regex replacement
		// patterns.
		assertEquals(doc("<characteristic type=\"A\"><parm name=\"Version\" value=\"C:\\dw\"/><parm name=\"Name\" value=\"$1\"/></characteristic>"),
				XmlUtils.replaceTokens(query, new String[] { "Version", "Name" }, new String[] { "C:\\dw", "$1" }));

		XmlDocument register = new XmlDocument(doc("<characteristic type=\"CspMgr\"><characteristic type=\"DataWedge\"><parm name=\"DsdFile\" value=\"/tmp/a.dsd\"/></characteristic>"
				+ "<parm name=\"ETV\" value=\"\"/></characteristic><characteristic type=\"Other\"><parm name=\"ETV\" value=\"\"/></characteristic>"));
		// Only the ETV parm directly under CspMgr changes. The ETV under Other keeps its empty
		// value.
		assertEquals(doc("<characteristic type=\"CspMgr\"><characteristic type=\"DataWedge\"><parm name=\"DsdFile\" value=\"/tmp/a.dsd\"/></characteristic>"
				+ "<parm name=\"ETV\" value=\"AB12\"/></characteristic><characteristic type=\"Other\"><parm name=\"ETV\" value=\"\"/></characteristic>"),
				XmlUtils.replaceChildElement(register, "CspMgr", "ETV", "AB12").toString());
		String withQuery = "<characteristic type=\"CspMgr\"><characteristic-query type=\"Q\"><parm-query name=\"A\"/></characteristic-query>";
		// A characteristic-query inside CspMgr is rebuilt unchanged around the edited parm.
		assertEquals(doc(withQuery + "<parm name=\"ETV\" value=\"AB12\"/></characteristic>"), XmlUtils.replaceChildElement(
				new XmlDocument(doc(withQuery + "<parm name=\"ETV\" value=\"\"/></characteristic>")), "CspMgr", "ETV", "AB12").toString());

		// The lower-case "cspmgr" still finds CspMgr, so the type match ignores case. Only the
		// nested characteristic is returned, and its parm siblings are not.
		String[] children = XmlUtils.getElementChildren(register, "cspmgr");
		assertEquals(1, children.length);
		assertEquals("/tmp/a.dsd", XmlUtils.getAttributeValue(new XmlDocument(children[0]), "DsdFile"));

		// A null document starts a new one, and a non-null desc makes the characteristic a
		// characteristic-error. Each parm with a desc becomes a parm-error, and each null desc
		// gives a plain parm.
		XmlDocument reply = XmlUtils.buildElementDocument(null, "A", "Query Error",
				new String[] { "Reason", "Plain" }, new String[] { "Not Found", "1" }, new String[] { "why", null });
		assertEquals(doc("<characteristic-error type=\"A\" desc=\"Query Error\"><parm-error name=\"Reason\" value=\"Not Found\" desc=\"why\"/>"
				+ "<parm name=\"Plain\" value=\"1\"/></characteristic-error>"), reply.toXmlString(false));
		// With an existing document, the new characteristic is appended after the existing ones,
		// and a null desc gives a plain characteristic.
		assertEquals(doc("<characteristic type=\"B\"></characteristic><characteristic type=\"A\"><parm name=\"C\" value=\"2\"/></characteristic>"),
				XmlUtils.buildElementDocument(new XmlDocument(doc("<characteristic type=\"B\"/>")), "A", null,
						new String[] { "C" }, new String[] { "2" }, new String[] { null }).toString());
	}
}
