// Stand-in.
package solretro;

public class bbool
{
  public static final bbool faux = new bbool();
}
