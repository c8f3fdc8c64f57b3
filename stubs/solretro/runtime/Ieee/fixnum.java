// Stand-in.
package solretro.runtime.Ieee;

public class fixnum
{
  public static boolean BgL_zd3fxzd3(int a, int b)
  {
    return a == b;
  }
}
