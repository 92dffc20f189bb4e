/*
 * Row source for document selection: year, date, prefix and number per row.
 */
package click2post;

public interface InputRows
{
  public int getRowCount();

  public int getRok(int row);

  public String getDDok(int row);

  public String getPrefix(int row);

  public int getCdok(int row);
}
