package com.belnonex.iflow.dmsadapter.impl;

import static org.junit.Assert.*;

import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.exceptions.DmsOperationFailed;
import com.belnonex.iflow.dmsadapter.dataobjects.Entity;
import com.belnonex.iflow.dmsadapter.dataobjects.EntityTypeEnum;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test gets a fresh store folder under the rule's temporary folder, holding only a.txt with
 * "old", so documents never carry over between tests.
 */
public class DmsSessionImplTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File store;
  private File doc;
  private DmsSessionImpl ann;
  private DmsSessionImpl bob;

  /**
   * A step that may throw any exception, so assertFails can take lambdas over calls that declare
   * checked exceptions.
   */
  interface Call { void run() throws Exception; }

  @Before
  public void setUp() throws Exception {
    store = tmp.newFolder("store");
    doc = new File(store, "a.txt");
    write(doc, "old");
    // The sessions are built while the globals point at the temporary store and root. The old
    // values are put back right after, and the tests still rely on the sessions using these roots.
    String dmsRoot = BaseSystemEnvironment.vDMSRoot;
    String serverRoot = BaseSystemEnvironment.vServerRoot;
    BaseSystemEnvironment.vDMSRoot = store.getPath();
    BaseSystemEnvironment.vServerRoot = tmp.getRoot().getPath();
    ann = new DmsSessionImpl("ann", "pw");
    bob = new DmsSessionImpl("bob", "pw");
    BaseSystemEnvironment.vDMSRoot = dmsRoot;
    BaseSystemEnvironment.vServerRoot = serverRoot;
  }

  private static void write(File f, String text) throws Exception {
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  /**
   * Passes only on DmsOperationFailed with exactly that code. Any other exception propagates and
   * fails the test. A call that returns normally fails it through fail, whose AssertionError is
   * not caught here.
   */
  private static void assertFails(int code, Call call) throws Exception {
    try {
      call.run();
      fail("expected error " + code);
    }
    catch (DmsOperationFailed e) {
      assertEquals(code, e.getErrorCode());
    }
  }

  @Test
  public void browsesRootDirectoriesAndDocuments() throws Exception {
    new File(store, "forms").mkdir();
    assertArrayEquals(new String[] { store.getPath() }, ann.getRootDirectories());
    Entity[] entries = ann.getDocuments(ann.getRootDirectories()[0]);
    // store holds a.txt and forms; the test expects the file first and the folder second.
    assertEquals(2, entries.length);
    assertEquals(doc.getPath(), entries[0].name);
    assertEquals(EntityTypeEnum.eteFILE, entries[0].type);
    assertEquals(EntityTypeEnum.eteDIR, entries[1].type);
    assertFails(14604, () -> ann.getDocuments(new File(store, "none").getPath()));
  }

  @Test
  public void checksOutChangesAndChecksIn() throws Exception {
    File copy = new File(ann.checkOut(doc.getPath(), "ann"));
    assertEquals("old", read(copy));
    write(copy, "new");
    // With -1 no write handle is passed, so what the copy holds on disk is checked in; the copy is
    // removed afterwards.
    ann.checkIn(copy.getPath(), -1);
    assertEquals("new", read(doc));
    assertFalse(copy.exists());
  }

  @Test
  public void checksInContentWrittenByHandleOnTheCopy() throws Exception {
    String copy = ann.checkOut(doc.getPath(), "ann");
    int h = ann.openForWritting(copy, 0, true);
    // Exactly 3 bytes go through the handle opened on the checked-out copy, and that handle is
    // passed to checkIn.
    ann.writeToFile(h, "new".getBytes("UTF-8"), 3);
    ann.checkIn(copy, h);
    assertEquals("new", read(doc));
  }

  @Test
  public void checksInNewDocumentOnlyOnceWhenNew() throws Exception {
    write(new File(ann.getWriteDirectory(), "up.txt"), "up");
    ann.checkInNew("up.txt", "in/up.txt", true);
    assertEquals("up", read(new File(store, "in/up.txt")));
    assertFails(14611, () -> ann.checkInNew("up.txt", "in/up.txt", true));
  }

  @Test
  public void lockHeldWhileWritingByHandleBlocksAnotherUntilClosed() throws Exception {
    int h = ann.openForWritting(doc.getPath(), 1, false);
    // Only the first 3 of the 4 bytes are written, so the document ends up as "new", not "new!".
    ann.writeToFile(h, "new!".getBytes("UTF-8"), 3);
    assertFails(14602, () -> bob.openForWritting(doc.getPath(), 0, false));
    // Nothing reaches the document while the handle is open; closing it with ann's lock released
    // is what lets bob in.
    assertEquals("old", read(doc));
    ann.closeFile(h, true, true);
    int r = bob.openForReading(doc.getPath(), 1);
    assertEquals("new", new String(bob.readFile(r), "UTF-8"));
    // A read after the whole content returns an empty array, which marks the end.
    assertEquals(0, bob.readFile(r).length);
    bob.closeFile(r, false, true);
  }

  @Test
  public void deletesDocumentOnceAnotherUsersLockIsReleased() throws Exception {
    ann.lock(doc.getPath());
    assertFails(14608, () -> bob.lock(doc.getPath()));
    assertFails(14609, () -> bob.unLock(doc.getPath()));
    // Deleting is refused while another user holds the lock.
    assertFails(14602, () -> bob.deleteFile(doc.getPath()));
    ann.unLock(doc.getPath());
    bob.deleteFile(doc.getPath());
    assertFalse(doc.exists());
    // nor is a folder holding a document that another user has locked
    File folder = new File(store, "in");
    File inner = new File(folder, "b.txt");
    folder.mkdir();
    write(inner, "b");
    ann.lock(inner.getPath());
    assertFails(14602, () -> bob.deleteFile(folder.getPath()));
    assertTrue(inner.exists());
  }

  @Test
  public void refusesPathsOutsideTheStoreAndItsUserFolders() throws Exception {
    // The file lies under the temporary root but outside store. The check-in of it must fail and
    // leave it in place.
    File outside = new File(tmp.newFolder("0"), "x.txt");
    write(outside, "secret");
    assertFails(14610, () -> ann.getDocuments(tmp.getRoot().getPath()));
    // The user argument "../x" would lead out of the user folders, so the check-out is refused.
    assertFails(14610, () -> ann.checkOut(doc.getPath(), "../x"));
    assertFails(14601, () -> ann.checkIn(outside.getPath(), -1));
    assertTrue(outside.exists());
  }
}
