package com.belnonex.iflow.gui.trigger;

import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.DataItemRef;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The data mapping of a trigger: rows of an event field (an XPath into the event document, such
 * as /OrderPlaced/amount) and the UDA that takes its value. Each row needs both. When the event
 * type changes, fields under the old type's root element move to the new one's.
 */
public class DataMappingTrigTab extends BaseTriggerPropTab
    implements EventTypeChangeListener, ActionListener {

  private final boolean checkUdas;
  private DefaultTableModel rows;
  private JTable table;
  private JButton addButton = new JButton();
  private JButton removeButton = new JButton();

  /** @param checkUdas each UDA named must be one of the plan's */
  public DataMappingTrigTab(TriggerTabPanel panel, boolean checkUdas) {
    super(panel);
    this.checkUdas = checkUdas;
    setToolTipText(msgCat.getMsg("Event fields and the UDAs that take their values"));
    rows = new DefaultTableModel(new Object[] {msgCat.getMsg("Event Field"), msgCat.getMsg("UDA")}, 0);
    table = new JTable(rows);
    // The UDA column is edited by picking one of the plan's UDAs; the event field column is typed
    // freely.
    JComboBox udas = new JComboBox();
    DataItemRef[] refs = panel.getPlan().getDataItemRefs();
    for (int i = 0; refs != null && i < refs.length; i++) {
      udas.addItem(refs[i].getName());
    }
    table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(udas));
    addButton.setText(msgCat.getMsg("Add"));
    removeButton.setText(msgCat.getMsg("Remove"));
    addButton.addActionListener(this);
    removeButton.addActionListener(this);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(addButton);
    buttons.add(removeButton);
    setLayout(new BorderLayout());
    add(new JScrollPane(table), BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
  }

  public String getTabTitle() {
    return msgCat.getMsg("Data Mapping");
  }

  /** The trigger's rows this tab edits. */
  protected List rowsOf(CacheTriggerDefImpl t) {
    return t.getDataMapping();
  }

  protected void showTrigger() {
    // The table holds its own copies of the cells, so the trigger's rows change only in
    // writeTrigger.
    List list = rowsOf(trigger);
    for (int i = 0; i < list.size(); i++) {
      rows.addRow((String[]) list.get(i));
    }
  }

  public void clear() {
    // Any open cell edit is ended first, so it is not left on a row being removed.
    stopEditing();
    rows.setRowCount(0);
  }

  protected void enableControls(boolean enabled) {
    table.setEnabled(enabled);
    addButton.setEnabled(enabled);
    removeButton.setEnabled(enabled);
  }

  public boolean validateChanges() {
    if (trigger == null || !editable) return true;
    // Ends an open edit so that the value being typed is checked too.
    stopEditing();
    for (int i = 0; i < rows.getRowCount(); i++) {
      String field = cell(i, 0);
      String uda = cell(i, 1);
      // A row with both cells empty is skipped here and dropped by writeTrigger.
      if (field.length() == 0 && uda.length() == 0) continue;
      // A row with only one cell filled is refused, naming the missing column.
      if (field.length() == 0 || uda.length() == 0) {
        ModelException me = new ModelException(21101L, msgCat.getMsg(field.length() == 0 ? "Event Field" : "UDA"));
        WindowUtil.errDlg(me.getErrorCode(), me);
        return false;
      }
      if (checkUdas) {
        try {
          // A ModelException from the lookup is reported as an unknown UDA.
          panel.getPlan().getDataItemRef(uda);
        }
        catch (ModelException me) {
          WindowUtil.errDlg(me.getErrorCode(), uda);
          return false;
        }
      }
    }
    return true;
  }

  protected void writeTrigger() {
    stopEditing();
    List list = rowsOf(trigger);
    // The trigger's list is rebuilt from the table; cells are trimmed and rows missing either cell
    // are left out.
    list.clear();
    for (int i = 0; i < rows.getRowCount(); i++) {
      if (cell(i, 0).length() > 0 && cell(i, 1).length() > 0) {
        list.add(new String[] {cell(i, 0), cell(i, 1)});
      }
    }
  }

  /** Fields under the old type's root element ("/Old" or "/Old/...") move under the new one's. */
  public void eventTypeChanged(String oldType, String newType) {
    // An empty old or new type moves nothing, so clearing the type field leaves the fields as they
    // are.
    if (oldType.length() == 0 || newType.length() == 0) return;
    String oldRoot = "/" + oldType;
    for (int i = 0; i < rows.getRowCount(); i++) {
      String field = cell(i, 0);
      // For OrderPlaced to OrderShipped, "/OrderPlaced/amount" becomes "/OrderShipped/amount";
      // "/OrderPlacedX/a" stays, as the root must be followed by "/" or end.
      if (field.equals(oldRoot) || field.startsWith(oldRoot + "/")) {
        // Only the table changes; the trigger gets the moved fields in writeTrigger.
        rows.setValueAt("/" + newType + field.substring(oldRoot.length()), i, 0);
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    // Ends an open edit first so its value lands in the right row before rows are added or
    // removed.
    stopEditing();
    if (e.getSource() == addButton) {
      rows.addRow(new Object[] {"", ""});
    } else if (table.getSelectedRow() >= 0) {
      rows.removeRow(table.getSelectedRow());
    }
  }

  private String cell(int row, int column) {
    Object value = rows.getValueAt(row, column);
    // Null and blank cells read as "".
    return (value == null) ? "" : value.toString().trim();
  }

  private void stopEditing() {
    if (table.isEditing()) table.getCellEditor().stopCellEditing();
  }
}
