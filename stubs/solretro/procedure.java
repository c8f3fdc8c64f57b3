// Stand-in.
package solretro;

public abstract class procedure
{
  public int index, arity;

  public Object funcall0()
  {
    throw wrongArity();
  }

  public Object funcall1(Object o1)
  {
    throw wrongArity();
  }

  public Object funcall2(Object o1, Object o2)
  {
    throw wrongArity();
  }

  public Object apply(Object args)
  {
    if (args == nil.nil)
      return funcall0();
    pair p = (pair)args;
    if (p.cdr == nil.nil)
      return funcall1(p.car);
    return funcall2(p.car, ((pair)p.cdr).car);
  }

  private RuntimeException wrongArity()
  {
    return new RuntimeException("wrong number of arguments");
  }
}
