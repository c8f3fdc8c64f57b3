// Stand-in.
package solretro;

public class pair
{
  public Object car, cdr;

  pair(Object car, Object cdr)
  {
    this.car = car;
    this.cdr = cdr;
  }
}
