// Stand-in.
package solretro;

public class bint
{
  public final int value;

  bint(int value)
  {
    this.value = value;
  }
}
