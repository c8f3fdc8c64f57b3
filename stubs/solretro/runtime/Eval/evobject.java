// Stand-in of the interpreter's object forms: nothing to do here.
package solretro.runtime.Eval;

public class evobject
{
  public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from)
  {
  }

  public static void BgL_evalzd2expandzd2instantiatez00(Object c)
  {
  }

  public static void BgL_evalzd2expandzd2duplicatez00(Object c)
  {
  }

  public static void BgL_evalzd2expandzd2withzd2accesszd2(Object c)
  {
  }
}
