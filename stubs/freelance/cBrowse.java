// Stand-in for the ERP client's grid (browse) control: a JTable with named columns.
package freelance;

import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class cBrowse extends JScrollPane
{
  public JTable table;
  DefaultTableModel model;

  public cBrowse( String[] columns )
  {
    model=new DefaultTableModel( columns,0 );
    table=new JTable( model );
    setViewportView( table );
    setPreferredSize( new java.awt.Dimension( 600,150 ) );
  }

  public void clear() { model.setRowCount( 0 ); }

  public void addRow() { model.addRow( new Object[model.getColumnCount()] ); }

  /** Sets the column of the last added row. */
  public void setNamedColText( String column, String value )
  {
    model.setValueAt( value,model.getRowCount()-1,model.findColumn( column ) );
  }

  public String getNamedColText( int row, String column )
  {
    Object value=model.getValueAt( row,model.findColumn( column ) );
    return value==null ? null : value.toString();
  }

  public int totalRows() { return model.getRowCount(); }

  public int[] getSelectedRows()
  {
    return Arrays.stream( table.getSelectedRows() ).map( table::convertRowIndexToModel ).toArray();
  }
}
