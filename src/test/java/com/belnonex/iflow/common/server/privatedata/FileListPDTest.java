package com.belnonex.iflow.common.server.privatedata;

import static org.junit.Assert.*;

import org.junit.Test;

public class FileListPDTest {

  @Test
  public void formListModifiesByNameAndRoundTrips() throws Exception {
    FileListPD list = new FileListPD();
    list.addFileListElement(new FileListElement("\u4e0b\u8f09\u5730\u5740", "C:/iflow_attachments/abc.xml"));
    list.addFileListElement(new FileListElement("f2", "old"));
    // Lookup of a name never added gives null, not an exception.
    assertNull(list.getFileListElement("f3"));
    // Modify finds the element by name and replaces its path; the new path's spaces, '?' and
    // non-ASCII text must survive the XML.
    list.modifyFileListElement(new FileListElement("f2", "What is left here ? \u958b\u653e"));

    FileListPD back = FileListPD.convertFromXML(FileListPD.convertToXML(list));

    assertEquals("C:/iflow_attachments/abc.xml", back.getFileListElement("\u4e0b\u8f09\u5730\u5740").path);
    assertEquals("What is left here ? \u958b\u653e", back.getFileListElement("f2").path);
  }
}
