// Stand-in.
package solretro.runtime.Ieee;

public class pairlist
{
  public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from)
  {
  }
}
