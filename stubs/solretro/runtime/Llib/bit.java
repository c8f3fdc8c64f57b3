// Stand-in.
package solretro.runtime.Llib;

public class bit
{
  public static int BgL_bitzd2andzd2(int a, int b)
  {
    return a & b;
  }
}
