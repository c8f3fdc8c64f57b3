// Stand-in.
package solretro.runtime.Ieee;

import solretro.bint;
import solretro.input_port;

public class port
{
  public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from)
  {
  }

  public static input_port BgL_openzd2inputzd2stringz12z12(byte[] s, bint start, bint end)
  {
    input_port port = new input_port();
    port.buffer = s;
    port.position = start.value;
    port.end = end.value;
    return port;
  }
}
