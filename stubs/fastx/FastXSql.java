// Stand-in for the ERP client's server SQL access (fastx.FastXSql), over JDBC to an H2 database.
package fastx;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class FastXSql {
  private static Connection conn;
  private static String connUrl;
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

  private List<String[]> rows = new ArrayList<>();
  private int row, col;

  /** The one shared connection; a new database gets the schema and the table HOST_PARAM. */
  public static synchronized Connection connection() {
    String url = System.getProperty("fastx.url", "jdbc:h2:./click2post");
    try {
      if (conn != null && url.equals(connUrl) && !conn.isClosed()) return conn;
      if (conn != null) { try { conn.close(); } catch (SQLException e) { } conn = null; }
      Connection c = DriverManager.getConnection(url, "sa", "");
      try (Statement st = c.createStatement()) {
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='C2P_SETUP'");
        rs.next();
        if (rs.getInt(1) == 0) {
          st.execute("RUNSCRIPT FROM 'classpath:/schema.sql' CHARSET 'UTF-8'");
          st.execute("CREATE TABLE HOST_PARAM(NAME VARCHAR(100) PRIMARY KEY, VAL VARCHAR(255))");
        }
      }
      conn = c;
      connUrl = url;
      return conn;
    } catch (SQLException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public FastXSql() { }

  /** Runs a query and stands on its first row; every column is read, whatever cols says. */
  public void SqlImme(String sql, int cols) { SqlImmeRows(sql, cols, 1); }

  /** Runs a query for up to max rows (-1 = all) and stands on the first. */
  public void SqlImmeRows(String sql, int cols, int max) { setRows(query(sql, max)); }

  public boolean result() { return row < rows.size(); }

  /** The next row, back to its first column. */
  public void fetchNext() { row++; col = 0; }

  public String SqlImmeNext() {
    if (!result()) return null;
    String[] r = rows.get(row);
    return col < r.length ? r[col++] : null;
  }

  public double SqlImmeNextDouble() {
    String s = SqlImmeNext();
    try { return s == null ? 0 : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
  }

  public int SqlImmeNextInt() { return (int) SqlImmeNextDouble(); }

  /**
   * Runs the queries separated by '~'; each whole result is one String: every row ends with '\n',
   * its cells are separated by '\t', SQL NULL is "\N", and '\', tab, CR and LF inside a value are
   * escaped as "\\", "\t", "\r", "\n". No rows give "".
   */
  public String[] SqlImmeBatch(String s) {
    String[] parts = s.split("~");
    String[] out = new String[parts.length];
    for (int i = 0; i < parts.length; i++) {
      StringBuilder b = new StringBuilder();
      for (String[] r : query(parts[i], -1)) {
        for (int c = 0; c < r.length; c++) {
          if (c > 0) b.append('\t');
          b.append(r[c] == null ? "\\N" : escape(r[c]));
        }
        b.append('\n');
      }
      out[i] = b.toString();
    }
    return out;
  }

  /** Makes a String from SqlImmeBatch the current result (first row, first column). */
  public void SqlImmeSetBatchResult(String str) {
    List<String[]> list = new ArrayList<>();
    int start = 0, end;
    while (str != null && (end = str.indexOf('\n', start)) >= 0) {
      String[] cells = str.substring(start, end).split("\t", -1);
      for (int c = 0; c < cells.length; c++) cells[c] = "\\N".equals(cells[c]) ? null : unescape(cells[c]);
      list.add(cells);
      start = end + 1;
    }
    setRows(list);
  }

  private void setRows(List<String[]> list) { rows = list; row = 0; col = 0; }

  private static List<String[]> query(String sql, int max) {
    List<String[]> list = new ArrayList<>();
    Connection c = connection();
    synchronized (FastXSql.class) {
      try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql.replace("##", "||"))) {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        while ((max < 0 || list.size() < max) && rs.next()) {
          String[] r = new String[n];
          for (int i = 0; i < n; i++) r[i] = text(rs, md.getColumnType(i + 1), i + 1);
          list.add(r);
        }
      } catch (SQLException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    return list;
  }

  private static String text(ResultSet rs, int type, int i) throws SQLException {
    if (type == Types.DATE) {
      LocalDate d = rs.getObject(i, LocalDate.class);
      return d == null ? null : d.format(DATE);
    }
    Object o = rs.getObject(i);
    if (o == null) return null;
    return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
  }

  private static String escape(String s) {
    return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
  }

  private static String unescape(String s) {
    if (s.indexOf('\\') < 0) return s;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '\\' && i + 1 < s.length()) {
        char e = s.charAt(++i);
        b.append(e == 't' ? '\t' : e == 'n' ? '\n' : e == 'r' ? '\r' : e);
      } else b.append(ch);
    }
    return b.toString();
  }
}
