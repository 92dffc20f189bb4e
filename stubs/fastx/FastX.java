// Stand-in for the ERP client's server requests (fastx.FastX): report files from the classpath, DX calls printed.
package fastx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class FastX {

  /** One request parameter: "&name=value", the value URL-encoded in UTF-8. */
  public static String param(String name, String value) {
    return "&" + name + "=" + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
  }

  /** Command "dl": the text of the file named by parameter Data ("../reports/NAME" is the resource /reports/NAME). */
  public String fastxNoCompressed(String command, String params) {
    if (!"dl".equals(command)) throw new RuntimeException("Neznámý příkaz serveru: " + command);
    String data = value(params, "Data");
    String name = data == null ? "" : data.replace('\\', '/');
    while (name.startsWith("../")) name = name.substring(3);
    try (InputStream in = FastX.class.getResourceAsStream("/" + name)) {
      if (in == null || name.isEmpty()) throw new RuntimeException("Soubor nenalezen: " + data);
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException("Soubor nelze načíst: " + data + " (" + e.getMessage() + ")", e);
    }
  }

  /** The server's handler is not here: prints the call, e.g. "DX click2post: _act=sent list=...". */
  public void DX(String name, String params) {
    StringBuilder b = new StringBuilder("DX " + name + ":");
    for (String p : split(params)) b.append(' ').append(decode(p));
    System.out.println(b);
  }

  /** Base URL of the report folder on the classpath, ending with '/'. */
  public String serverPath() {
    URL url = FastX.class.getResource("/reports/");
    if (url == null) throw new RuntimeException("Složka sestav (reports) nenalezena.");
    String s = url.toString();
    return s.endsWith("/") ? s : s + "/";
  }

  private static String[] split(String params) {
    String s = params == null ? "" : params.startsWith("&") ? params.substring(1) : params;
    return s.isEmpty() ? new String[0] : s.split("&");
  }

  private static String decode(String p) { return URLDecoder.decode(p, StandardCharsets.UTF_8); }

  private static String value(String params, String name) {
    for (String p : split(params)) if (decode(p).startsWith(name + "=")) return decode(p).substring(name.length() + 1);
    return null;
  }
}
