package com.belnonex.iflow.gui.dmsview;

import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.dmsadapter.dataobjects.EntityTypeEnum;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.wfadapter.DocRepository;
import com.belnonex.iflow.model.wfcore.DMSEntityValueImpl;
import com.belnonex.iflow.model.wfcore.DMSImpl;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Picks a path of the document store: a tree of its root folders, whose folders are read from
 * the store when they are opened, and, unless hidden, a name field. The name field shows the
 * name of the entry selected; a name typed into it names an entry of the folder selected (or of
 * the selected file's folder). OK takes the path, Cancel (or closing) takes none.
 */
public class DirectoryDialog extends JDialog implements ActionListener, TreeSelectionListener, TreeWillExpandListener {

  private DMSImpl dms;
  private boolean showFiles;
  /**
   * Starts true: closing the window without pressing a button counts as Cancel.
   */
  private boolean cancelled = true;
  private MessageCatalog msgCat = new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");

  private JTree tree;
  private DefaultTreeModel model;
  private JPanel namePanel = new JPanel(new BorderLayout(5, 0));
  private JTextField nameField = new JTextField();
  private JButton okButton = new JButton();
  private JButton cancelButton = new JButton();

  /** An entry of the store: its full path, and whether it is a folder. */
  private static class Entry {
    /**
     * The full path as the store gives it; a folder's contents are looked up by it.
     */
    final String path;
    final boolean folder;

    Entry(String path, boolean folder) {
      this.path = path;
      this.folder = folder;
    }

    public String toString() {
      String name = new File(path).getName();
      // A root such as "/" has an empty name, so its whole path is shown.
      return name.length() == 0 ? path : name;
    }
  }

  /**
   * @param showFiles list the files of the folders too, else only folders
   */
  public DirectoryDialog(JFrame owner, boolean modal, DocRepository repo, boolean showFiles) {
    super(owner, modal);
    // Needs the DMSImpl behind the repository for root names and folder listings; another kind
    // throws ClassCastException.
    this.dms = (DMSImpl) repo.getDMS();
    this.showFiles = showFiles;
    // Hidden root joining the store's root folders; its user object is no Entry, so it cannot be
    // chosen.
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("/");
    model = new DefaultTreeModel(root);
    try {
      String[] roots = dms.getRootFolderNames();
      for (int i = 0; i < roots.length; i++) {
        root.add(folderNode(roots[i]));
      }
    }
    catch (Exception e) {
      Log.println(0, "DirectoryDialog: " + e);
      WindowUtil.errDlg(18404, e);
    }
    tree = new JTree(model);
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.addTreeWillExpandListener(this);
    tree.addTreeSelectionListener(this);

    namePanel.add(new JLabel(msgCat.getMsg("Name")), BorderLayout.WEST);
    namePanel.add(nameField, BorderLayout.CENTER);
    okButton.setText(msgCat.getMsg("OK"));
    cancelButton.setText(msgCat.getMsg("Cancel"));
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    // OK is enabled only once an entry is selected (see valueChanged).
    okButton.setEnabled(false);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    JPanel south = new JPanel(new BorderLayout());
    south.add(namePanel, BorderLayout.NORTH);
    south.add(buttons, BorderLayout.SOUTH);
    getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    setSize(420, 400);
  }

  /** A folder's node, holding a placeholder child until it is opened. */
  private static DefaultMutableTreeNode folderNode(String path) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Entry(path, true));
    // Placeholder child: it gives the folder an expand handle until treeWillExpand replaces it
    // with the real entries.
    node.add(new DefaultMutableTreeNode(""));
    return node;
  }

  public void hideTitleField() {
    namePanel.setVisible(false);
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * The path chosen: the selected entry's, or, when a name other than the selected entry's was
   * typed, that name in the selected folder. Null when nothing was chosen.
   */
  public String getSelectedPath() {
    TreePath sel = tree.getSelectionPath();
    if (cancelled || sel == null) return null;
    Entry entry = (Entry) ((DefaultMutableTreeNode) sel.getLastPathComponent()).getUserObject();
    String name = nameField.getText().trim();
    // A hidden name field, an empty name or the unchanged name take the selected entry. Example:
    // with folder /docs selected, typing a.txt gives /docs/a.txt; with /docs/b.txt selected, its
    // folder /docs is used.
    if (!namePanel.isVisible() || name.length() == 0 || name.equals(entry.toString())) {
      return entry.path;
    }
    // For a selected file, the typed name goes into that file's folder.
    String folder = entry.folder ? entry.path : new File(entry.path).getParent();
    return new File(folder, name).getPath();
  }

  /** Reads the folder's entries from the store when it is opened the first time. */
  public void treeWillExpand(TreeExpansionEvent event) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
    // Loads only when the single child is the placeholder; a loaded folder with one real entry is
    // left alone, and a loaded empty folder has no children and is not read again.
    if (!(node.getUserObject() instanceof Entry) || node.getChildCount() != 1
        || ((DefaultMutableTreeNode) node.getChildAt(0)).getUserObject() instanceof Entry) {
      return;
    }
    // The placeholder goes before the read, so a failed read leaves the folder empty and it is not
    // retried.
    node.removeAllChildren();
    String path = ((Entry) node.getUserObject()).path;
    try {
      DMSEntityValueImpl contents = (DMSEntityValueImpl) dms.getFolderContents(path);
      String[] names = contents.getNames();
      int[] types = contents.getTypes();
      for (int i = 0; i < names.length; i++) {
        // The listing gives types as numbers, so they are compared with the constant's value.
        if (types[i] == EntityTypeEnum.eteDIR.value()) {
          node.add(folderNode(names[i]));
        } else if (showFiles) {
          // File nodes allow no children, so they show no expand handle.
          node.add(new DefaultMutableTreeNode(new Entry(names[i], false), false));
        }
      }
    }
    catch (Exception e) {
      Log.println(0, "DirectoryDialog.treeWillExpand " + path + ": " + e);
      WindowUtil.errDlg(18403, path);
    }
    // Run after a failure too, so the tree drops the placeholder it was showing.
    model.nodeStructureChanged(node);
  }

  public void treeWillCollapse(TreeExpansionEvent event) {
  }

  public void valueChanged(TreeSelectionEvent e) {
    TreePath sel = tree.getSelectionPath();
    Object entry = (sel == null) ? null : ((DefaultMutableTreeNode) sel.getLastPathComponent()).getUserObject();
    // Placeholder nodes carry no Entry, so selecting one disables OK.
    okButton.setEnabled(entry instanceof Entry);
    // Each selection change overwrites any name typed before.
    nameField.setText(entry instanceof Entry ? entry.toString() : "");
  }

  public void actionPerformed(ActionEvent e) {
    // Any source other than OK counts as Cancel; dispose ends a modal show.
    cancelled = (e.getSource() != okButton);
    dispose();
  }
}
