/*
 * Keeps name/value cells for a JTable in a 2D array, with the count of live rows tracked
 * separately in rowCount. Rows can be appended, deleted or swapped with a neighbour, and each
 * change fires a table event so a listening JTable redraws. Deletes only shift rows and lower
 * rowCount, and a later addRow copies just the live rows into a new array.
 */
package com.belnonex.iflow.gui.planview;

import com.belnonex.iflow.common.locale.MessageCatalog;

import javax.swing.table.AbstractTableModel;

public class PropertyDataModel extends AbstractTableModel {

  protected Object[][] obj = null;

  private MessageCatalog msgCat =
    new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");

  //This is the name of the columns for the JTable
  //containing the attributes values.
  protected String[] columnTitles =
    {msgCat.getMsg("Name"),msgCat.getMsg("Value")};

  /**
   * Live rows in obj, which may hold extra rows after deletes.
   */
  protected int rowCount;

  public PropertyDataModel() {
  }

  /**
   * The array is kept as given, not copied, so edits made through the model reach the caller's
   * array.
   */
  public PropertyDataModel(Object[][] initialData) {
    if (initialData != null) {
      obj = initialData;
      rowCount = initialData.length;
    }
    else {
      obj = null;
      rowCount = 0;
    }
  }

  public int getRowCount() {
    return obj != null ? rowCount : 0;
  }

  public int getColumnCount() {
    return columnTitles != null ? columnTitles.length : 0;
  }

  public Object getValueAt(int row, int col) {
    if (obj == null) return null;
    return obj[row][col];
  }

  public void setValueAt(Object value, int row, int col) {
    obj[row][col] = value;
  }

  public String getColumnName(int col) {
    switch(col){
      case 0:
        return columnTitles[0];
      case 1:
        return columnTitles[1];
      default:
        return "";
    }
  }

  static Class stringClass;
  public Class getColumnClass(int col) {
    // Every column reports String, which is looked up once and cached in a static field shared by
    // all instances.
    return stringClass == null ? (stringClass = classForName("java.lang.String")) :
			   stringClass;
  }

  public boolean isCellEditable(int row, int col) {
    return true;
  }

  /**
   * Copies the live row references into an array one row longer and puts newRowData last; when obj
   * is null, this makes a one-row array.
   */
  public void addRow( Object[] newRowData ) {
    Object[][] newDataArray = new Object[ getRowCount()+1 ][ getColumnCount() ];

    if (getRowCount() != 0) {
      for (int i = 0; i < getRowCount(); i++)
        newDataArray[i] = obj[i];
    }

    newDataArray[ getRowCount() ] = newRowData;
    rowCount++;
    obj = newDataArray;
    fireTableRowsInserted( 0, rowCount );  // notify listeners
  }

  /**
   * Negative indexes are ignored. With 3 rows, deleting row 0 copies row 1 to 0 and row 2 to 1,
   * which leaves rowCount at 2.
   */
  public void deleteRow( int selectedRow ) {
    int selRow = selectedRow;

    if (selRow < 0) return;
    if (selRow == getRowCount() - 1) {
     // This is last row
      rowCount--;
    }
    else {
      //Delete the row by shifting the following rows up
      for(int i=selRow; i<rowCount-1; i++) {
        obj[i] = obj[i+1];
      }
      rowCount--;
    }
    //notify listeners
    fireTableRowsDeleted( 0, rowCount );
    }

    /**
     * selRow needs a row after it, or obj[selRow+1] throws; moveUp likewise needs selRow to be at
     * least 1.
     */
    public void moveDown( int selRow ) {
      //swap the rows...
      Object[] temp1 = obj[selRow];
      obj[selRow] = obj[selRow+1];
      obj[selRow+1] = temp1;
      //notify listeners
      fireTableStructureChanged();
    }

    public void moveUp( int selRow ) {
      //swap the rows...
      Object[] temp1 = obj[selRow];
      obj[selRow] = obj[selRow-1];
      obj[selRow-1] = temp1;
      //notify listeners
      fireTableStructureChanged();
    }

  static Class classForName(String className) {
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
