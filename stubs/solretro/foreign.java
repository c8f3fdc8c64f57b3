// Stand-in.
package solretro;

import java.nio.charset.StandardCharsets;

public class foreign
{
  public static final Object BFALSE = bbool.faux;

  public static bint BINT(int value)
  {
    return new bint(value);
  }

  public static byte[] jstring_to_bstring(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static pair MAKE_PAIR(Object car, Object cdr)
  {
    return new pair(car, cdr);
  }

  public static RuntimeException fail(Object err, Object o1, Object o2)
  {
    return new RuntimeException(new String((byte[])err));
  }
}
