// Stand-in for the ERP client's resource cache: only its stream helper.
package freelance;

import java.io.IOException;
import java.io.InputStream;

public class ResCache
{
  public static byte[] stream2Bytes( InputStream in ) throws IOException
  {
    return in.readAllBytes();
  }
}
