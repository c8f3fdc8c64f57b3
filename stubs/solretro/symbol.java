// Stand-in.
package solretro;

import java.util.*;

public class symbol
{
  private static final Map<String, symbol> table = new HashMap<>();

  public static symbol intern(String name)
  {
    return table.computeIfAbsent(name, key -> new symbol());
  }
}
