/*
 * Wraps a byte-string XML fragment in a SOAP envelope Body that declares the SOAP encoding style,
 * and returns the envelope as a new byte string. The content module builds its Browse request with
 * it.
 */
package solretro.upnp;

import solretro.*;

import java.nio.charset.StandardCharsets;

public class soap extends procedure
{
  public static procedure BgL_soapzd2envelopezd2envz00 = new soap(0, 1);

  private soap(int index, int arity)
  {
    this.index = index;
    this.arity = arity;
  }

  public Object funcall1(Object o1)
  {
    switch (super.index)
    {
    case 0:
      // The body is decoded as UTF-8 and inserted verbatim, so it must already be well-formed XML.
      return foreign.jstring_to_bstring("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle="
        + "\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + new String((byte[])o1, StandardCharsets.UTF_8)
        + "</s:Body></s:Envelope>");
    }
    return super.funcall1(o1);
  }

  public static Object BgL_modulezd2initializa7ationz75(int checksum, byte[] from)
  {
    return unspecified.unspecified;
  }
}
