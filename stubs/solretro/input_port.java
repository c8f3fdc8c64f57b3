// Stand-in.
package solretro;

public class input_port
{
  public byte[] buffer;
  public int position, end;
}
