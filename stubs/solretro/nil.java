// Stand-in.
package solretro;

public class nil
{
  public static final nil nil = new nil();
}
