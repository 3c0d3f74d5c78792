package com.belnonex.iflow.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.model.util.ModelException;

import org.junit.Test;
import org.w3c.dom.Document;

public class XPATHUtilsTest {

  private static final String MSG = "<s:Envelope xmlns:s=\"urn:s\"><s:Body><ns:add xmlns:ns=\"urn:c\" id=\"1\">"
      + "\n  <ns:a>?</ns:a>\n  <ns:b>?</ns:b>\n</ns:add></s:Body></s:Envelope>";

  @Test
  public void setsTheTextOfTheElementAndKeepsTheChildrenOfAParentGivenABlank() throws Exception {
    Document doc = DOMUtils.convertStringToDocument(MSG, true, true);
    XPATHUtils.updateDomUsingXPath(doc, "/s:Envelope/s:Body/node()", " ");
    XPATHUtils.updateDomUsingXPath(doc, "/s:Envelope/s:Body/node()/ns:b", "{{Field y}}");
    XPATHUtils.updateDomUsingXPath(doc, "/s:Envelope/s:Body/ns:add/@id", "2");
    assertEquals("?", doc.getElementsByTagName("ns:a").item(0).getTextContent());
    assertEquals("{{Field y}}", doc.getElementsByTagName("ns:b").item(0).getTextContent());
    assertEquals("2", doc.getDocumentElement().getFirstChild().getFirstChild().getAttributes().getNamedItem("id").getNodeValue());
  }

  @Test
  public void aPathThatNamesNothingFails() throws Exception {
    try {
      XPATHUtils.updateDomUsingXPath(DOMUtils.convertStringToDocument(MSG, true, true), "/s:Envelope/s:Body/node()/ns:c", "1");
      fail();
    } catch (ModelException e) {
      assertEquals(19508, e.getErrorCode());
    }
  }
}
