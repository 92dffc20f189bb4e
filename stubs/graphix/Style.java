// Stand-in for the client's report library style helper: only number formatting.
package graphix;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Style
{
  /** ("1234.5",2," ") -> "1 234.50"; text that is not a number is returned unchanged. */
  public static String formatDoubleString( String text, int decimals, String separator )
  {
    String s;
    try
    {
      s=new BigDecimal( text.trim() ).setScale( decimals,RoundingMode.HALF_UP ).toPlainString();
    }
    catch( RuntimeException e )
    {
      return( text );
    }
    String sign=s.startsWith( "-" ) ? "-" : "";
    s=s.substring( sign.length() );
    int dot=s.indexOf( '.' );
    String ip=dot<0 ? s : s.substring( 0,dot ), fp=dot<0 ? "" : s.substring( dot );
    StringBuilder sb=new StringBuilder();
    for( int i=0; i<ip.length(); i++ )
    {
      if( i>0 && ( ip.length()-i )%3==0 )
        sb.append( separator );
      sb.append( ip.charAt( i ) );
    }
    return( sign+sb+fp );
  }
}
