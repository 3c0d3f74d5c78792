package com.belnonex.iflow.common.wfapp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class WFAppManifestTest {

  @Test
  public void readsManifestXmlAndInvertsTheMapping() throws Exception {
    String xml = "<WFAppManifest packageName=\"orders\">"
        + "<Template id=\"42\"/>"
        + "<Mapping virtual=\"%IBPM_SERVER_ROOT%\" real=\"/srv/ibpm\"/>"
        + "</WFAppManifest>";
    // The manifest is read from a byte stream, so the text is encoded as UTF-8 first.
    WFAppManifest m = WFAppManifest.convertFromXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    assertEquals("orders", m.getPackageName());
    // The virtual name in the attribute must equal IBPM_SERVER_ROOT_PATTERN for this lookup to
    // hit.
    assertEquals("/srv/ibpm", m.getVirtualToRealMapping().get(WFAppConstants.IBPM_SERVER_ROOT_PATTERN));
    // The reverse map is keyed by the real path.
    assertEquals(WFAppConstants.IBPM_SERVER_ROOT_PATTERN, m.getRealToVirtualMapping().get("/srv/ibpm"));
  }
}
