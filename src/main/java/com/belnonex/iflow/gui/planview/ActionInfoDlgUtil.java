package com.belnonex.iflow.gui.planview;

import com.belnonex.iflow.model.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Helpers of the Java action dialog (ActionPropertyDtlsDlg): loading the class of a checked-out
 * class file, and sorting a combo box.
 */
public class ActionInfoDlgUtil {

  /**
   * Loads the class of the class file. The classes it uses are looked for in the folder tree the
   * file lies in (the file's folder less the folders of its package), then in the server's jar
   * that the dialog copied to ~/TWFRepository/iFlow.jar, then in the client. A class used that is
   * in none of them shows up as a NoClassDefFoundError when the class is inspected; once it has
   * been put into the tree, loading again finds it.
   *
   * @param pathOut receives the root folder of the class's package tree
   */
  public static Class loadClass(File classFile, StringBuffer pathOut) throws ClassNotFoundException {
    // The class's own references are resolved through the loader made here. Classes the parent
    // loader can load come from the parent first, as ClassLoader delegation does, and findClass
    // only sees the names the parent cannot load.
    Log.println(2, "ActionInfoDlgUtil.loadClass " + classFile);
    try {
      byte[] bytes = Files.readAllBytes(classFile.toPath());
      ClassFileLoader loader = new ClassFileLoader();
      String name = className(bytes);
      File root = classFile.getAbsoluteFile().getParentFile();
      // Climbs one folder for each dot in the class name. For example, a.b.C in /x/a/b/C.class
      // climbs two folders to /x.
      for (int i = name.indexOf('.'); i >= 0; i = name.indexOf('.', i + 1)) {
        root = root.getParentFile();
      }
      loader.setRoot(root);
      Class c = loader.define(bytes);
      // pathOut is appended to only after the class has been defined.
      pathOut.append(root.getPath());
      return c;
    }
    catch (Exception | LinkageError e) {
      Log.println(0, "ActionInfoDlgUtil.loadClass: " + e);
      throw new ClassNotFoundException(classFile.getPath(), e);
    }
  }

  /** Reads the name of the class from the constant pool of the class file. */
  private static String className(byte[] bytes) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    // Skips the magic number and the minor and major versions (4 + 2 + 2 bytes).
    in.skipBytes(8);
    // The pool count is one more than the number of entries. Entries are numbered from 1, so index
    // 0 stays empty.
    int count = in.readUnsignedShort();
    String[] utf = new String[count];
    int[] cls = new int[count];
    for (int i = 1; i < count; i++) {
      int tag = in.readUnsignedByte();
      if (tag == 1) {
        utf[i] = in.readUTF();
      } else if (tag == 7) {
        cls[i] = in.readUnsignedShort();
      } else if (tag == 5 || tag == 6) {
        // A long or double entry is 8 bytes and takes two pool slots, so the index skips the next
        // one.
        in.skipBytes(8);
        i++;
      } else {
        // Body sizes of the remaining tags: MethodHandle is 3 bytes; String, MethodType, Module
        // and Package are 2; every other tag is 4.
        in.skipBytes(tag == 15 ? 3 : (tag == 8 || tag == 16 || tag == 19 || tag == 20) ? 2 : 4);
      }
    }
    // Skips the access flags. The next u2 is this_class: a Class entry whose Utf8 name uses '/' as
    // the separator.
    in.skipBytes(2);
    return utf[cls[in.readUnsignedShort()]].replace('/', '.');
  }

  /** Puts the items in the order of their texts; the selected item stays selected. */
  public static void sortJComboBox(JComboBox comboBox) {
    Object selected = comboBox.getSelectedItem();
    List items = new ArrayList();
    for (int i = 0; i < comboBox.getItemCount(); i++) {
      items.add(comboBox.getItemAt(i));
    }
    // Items are compared by their toString text, and null compares as "null". The sort is stable,
    // so items with equal texts keep their order.
    Collections.sort(items, (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
    comboBox.removeAllItems();
    for (int i = 0; i < items.size(); i++) {
      comboBox.addItem(items.get(i));
    }
    // Restores the selection, which removeAllItems and addItem may have changed.
    comboBox.setSelectedItem(selected);
  }

  /** Defines the class of a class file and finds the classes it uses. */
  private static class ClassFileLoader extends ClassLoader {

    private URLClassLoader tree;

    ClassFileLoader() {
      // Names are asked of this parent before findClass is called.
      super(ActionInfoDlgUtil.class.getClassLoader());
    }

    Class define(byte[] bytes) {
      // A null name lets the name be taken from the bytes.
      return defineClass(null, bytes, 0, bytes.length);
    }

    void setRoot(File root) throws MalformedURLException {
      File jar = new File(System.getProperty("user.home"), "TWFRepository/iFlow.jar");
      // The null parent makes this loader a pure byte source for the two places, looked up in
      // order: the tree root, then the jar.
      tree = new URLClassLoader(new URL[] {root.toURI().toURL(), jar.toURI().toURL()}, null);
    }

    protected Class findClass(String name) throws ClassNotFoundException {
      if (tree == null) throw new ClassNotFoundException(name);
      try {
        // A missing resource gives null. The resulting exception ends up as
        // ClassNotFoundException.
        byte[] bytes = tree.getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
        // The class is defined in this loader, not in tree, so that the classes it uses are also
        // resolved through this loader.
        return defineClass(name, bytes, 0, bytes.length);
      }
      catch (Exception e) {
        throw new ClassNotFoundException(name, e);
      }
    }
  }
}
