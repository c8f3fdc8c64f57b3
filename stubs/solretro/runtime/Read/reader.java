// Stand-in: reads symbols only.
package solretro.runtime.Read;

import solretro.input_port;
import solretro.symbol;

public class reader
{
  public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from)
  {
  }

  public static Object read(input_port port, Object location)
  {
    String rest = new String(port.buffer, port.position, port.end - port.position);
    String name = rest.trim().split("\\s+")[0];
    port.position += rest.indexOf(name) + name.length();
    return symbol.intern(name);
  }
}
