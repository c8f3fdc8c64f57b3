// Stand-in of the interpreter's environment; main is the host's start.
package solretro.runtime.Eval;

import solretro.*;

import java.lang.reflect.Field;
import java.util.*;

public class evenv
{
  public static final Map<symbol, Object> global = new HashMap<>();

  public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from)
  {
  }

  public static void BgL_definezd2primopz12zc0(symbol name, Object value)
  {
    global.put(name, value);
  }

  // Read by funcall0, set by funcall1.
  public static void BgL_definezd2primopzd2refz12z12(symbol name, procedure variable)
  {
    global.put(name, variable);
  }

  public static void main(String[] argv) throws Exception
  {
    Class.forName(argv[0]).getMethod("solretro_dlopen_init").invoke(null);
    Object args = nil.nil;
    for (int i = argv.length - 1; i > 1; --i)
      args = foreign.MAKE_PAIR(foreign.jstring_to_bstring(argv[i]), args);
    try
    {
      System.out.println(show(((procedure)global.get(symbol.intern(argv[1]))).apply(args)));
    }
    catch (RuntimeException e)
    {
      System.out.println(e.getMessage());
    }
  }

  public static String show(Object o) throws IllegalAccessException
  {
    if (o instanceof byte[])
      return new String((byte[])o);
    String s = "";
    if (o == nil.nil || o instanceof pair)
    {
      for (; o instanceof pair; o = ((pair)o).cdr)
        s += " " + show(((pair)o).car);
      return "(" + s.replaceFirst(" ", "") + ")";
    }
    if (!o.getClass().isMemberClass())
      return String.valueOf(o);
    for (Field f : o.getClass().getFields())
      s += " " + f.getName() + "=" + show(f.get(o));
    return o.getClass().getSimpleName() + s;
  }
}
