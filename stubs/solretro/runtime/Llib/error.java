// Stand-in.
package solretro.runtime.Llib;

import solretro.foreign;

public class error
{
  public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from)
  {
  }

  public static Object BgL_modulezd2initzd2errorz00(byte[] module, byte[] from)
  {
    throw new RuntimeException(new String(module) + ": incompatible checksum");
  }

  public static byte[] BgL_typezd2errorzd2(Object file, Object pos, byte[] proc, byte[] type, Object obj)
  {
    return foreign.jstring_to_bstring(new String(proc) + ": Type `" + new String(type) + "' expected");
  }
}
