/*
 * Registers a upnp library module with the interpreter's evaluation environment. On first
 * initialization it initializes the runtime, soap, ssdp and content modules, then reads fourteen
 * symbols from a space-separated name string. Each symbol is bound either to a procedure value
 * from those modules or to a make_lib instance. A make_lib instance is a small dispatch procedure
 * whose index field picks its behavior: index 0 is a two-argument list append, and indexes 1 to 6
 * read or assign one ssdp class variable. The setup steps run in a fixed order because later steps
 * read the constants table and other modules' values filled in by earlier ones.
 */
package solretro.upnp;

import solretro.bbool;
import solretro.foreign;
import solretro.input_port;
import solretro.nil;
import solretro.pair;
import solretro.procedure;
import solretro.runtime.Eval.evenv;
import solretro.runtime.Eval.evobject;
import solretro.runtime.Ieee.fixnum;
import solretro.runtime.Ieee.pairlist;
import solretro.runtime.Ieee.port;
import solretro.runtime.Ieee.string;
import solretro.runtime.Llib.bit;
import solretro.runtime.Llib.error;
import solretro.runtime.Read.reader;
import solretro.symbol;
import solretro.unspecified;

import java.io.Serializable;

public class make_lib extends procedure implements Serializable
{
  public static String __the_module_name__ = "__upnp_makelib";
  /**
   * The length 14 must match both the number of names in exportedNames and the starting slot 13 in
   * initConstants.
   */
  private static Object[] constants = new Object[14];
  private static byte[] appendName;
  private static byte[] pairNilName;
  private static byte[] moduleNameBytes;
  private static byte[] exportedNames;
  /**
   * This starts as null, so the first initialization call proceeds; it is then set to bbool.faux
   * to mark the module as initialized.
   */
  private static Object requireInitialization;
  private static procedure appendEnv;

  // Indexes 1..6 read the exported ssdp class variables.
  public Object funcall0()
  {
    switch (super.index)
    {
    case 6:
      return ssdp.BgL_ssdpzd2notifyzd2;
    case 5:
      return ssdp.BgL_ssdpzd2mzd2searchz00;
    case 4:
      return ssdp.BgL_ssdpzd2messagezd2;
    case 3:
      return ssdp.BgL_ssdpzd2rootzd2;
    case 2:
      return ssdp.BgL_ssdpzd2discoveryzd2;
    case 1:
      return ssdp.BgL_ssdpzd2responsezd2;
    }
    // Any other index falls back to the base procedure's behavior.
    return super.funcall0();
  }

  // Indexes 1..6 assign the exported ssdp class variables.
  public Object funcall1(Object o1)
  {
    switch (super.index)
    {
    case 6:
      // Each assignment returns the procedure itself, not the assigned value.
      ssdp.BgL_ssdpzd2notifyzd2 = o1; return this;
    case 5:
      ssdp.BgL_ssdpzd2mzd2searchz00 = o1; return this;
    case 4:
      ssdp.BgL_ssdpzd2messagezd2 = o1; return this;
    case 3:
      ssdp.BgL_ssdpzd2rootzd2 = o1; return this;
    case 2:
      ssdp.BgL_ssdpzd2discoveryzd2 = o1; return this;
    case 1:
      ssdp.BgL_ssdpzd2responsezd2 = o1; return this;
    }
    return super.funcall1(o1);
  }

  public Object funcall2(Object o1, Object o2)
  {
    switch (super.index)
    {
    case 0:
      return appendImpl(this, o1, o2);
    }
    return super.funcall2(o1, o2);
  }

  public Object apply(Object args)
  {
    switch (super.index)
    {
    case 0:
      {
        // The argument list is cast on the assumption that it holds at least two elements; only
        // the first two are passed to appendImpl.
        pair p = (pair)args;
        return appendImpl(this, p.car,
          ((pair)p.cdr).car);
      }
    }
    return super.apply(args);
  }

  public static void solretro_dlopen_init()
  {
    // Checksum 0 always passes the compatibility test, since 0 AND any mask is 0; null is passed
    // as the caller name.
    BgL_modulezd2initializa7ationz75(0, null);
  }

  public static Object BgL_modulezd2initializa7ationz75(int checksum,
    byte[] from)
  {
    // The caller's checksum must be compatible with this module's.
    if (!fixnum.BgL_zd3fxzd3(foreign.BINT(
      bit.BgL_bitzd2andzd2(checksum, 88892922)).value, checksum))
      return error.BgL_modulezd2initzd2errorz00(
        foreign.jstring_to_bstring("__upnp_makelib"), from);
    if (requireInitialization == bbool.faux)
      return unspecified.unspecified;
    // The flag is set before any setup step, so a call that re-enters this method during those
    // steps returns at once instead of recursing.
    requireInitialization = bbool.faux;
    initLibraryModules();
    // This must run before initEval, which casts the constants entries to symbol.
    initConstants();
    // The imported modules are initialized before initEval, which reads ssdp and content values.
    initImportedModules();
    initObjects();
    initGenerics();
    initMethods();
    initEval();
    return initToplevel();
  }

  private static Object initLibraryModules()
  {
    error.BgL_modulezd2initializa7ationz75(0,
      foreign.jstring_to_bstring("__upnp_makelib"));
    evobject.BgL_modulezd2initializa7ationz75(0,
      foreign.jstring_to_bstring("__upnp_makelib"));
    reader.BgL_modulezd2initializa7ationz75(0,
      foreign.jstring_to_bstring("__upnp_makelib"));
    port.BgL_modulezd2initializa7ationz75(0,
      foreign.jstring_to_bstring("__upnp_makelib"));
    evenv.BgL_modulezd2initializa7ationz75(0,
      foreign.jstring_to_bstring("__upnp_makelib"));
    string.BgL_modulezd2initializa7ationz75(0,
      foreign.jstring_to_bstring("__upnp_makelib"));
    pairlist.BgL_modulezd2initializa7ationz75(0,
      foreign.jstring_to_bstring("__upnp_makelib"));
    return unspecified.unspecified;
  }

  // Reads the exported symbols, filling the table from the last slot down.
  private static Object initConstants()
  {
    // The string port covers the whole byte array, from 0 to its length.
    input_port input = port.BgL_openzd2inputzd2stringz12z12(exportedNames,
      foreign.BINT(0), foreign.BINT(exportedNames.length));
    // Trace: the first name read, ssdp-notify, goes to constants[13] and the last, ssdp-response,
    // goes to constants[0]. initEval depends on exactly this slot mapping.
    for (int index = 13; ; --index)
    {
      if (index == -1)
        return unspecified.unspecified;
      constants[index] = reader.read(input, bbool.faux);
    }
  }

  private static Object initToplevel()
  {
    return unspecified.unspecified;
  }

  private static Object initObjects()
  {
    return unspecified.unspecified;
  }

  private static Object initGenerics()
  {
    return unspecified.unspecified;
  }

  private static Object initMethods()
  {
    return unspecified.unspecified;
  }

  private static Object initImportedModules()
  {
    // Each imported module is given its own checksum, with this module's name bytes as the caller.
    soap.BgL_modulezd2initializa7ationz75(48428315, moduleNameBytes);
    ssdp.BgL_modulezd2initializa7ationz75(19347190, moduleNameBytes);
    return content.BgL_modulezd2initializa7ationz75(248772449, moduleNameBytes);
  }

  private static Object initEval()
  {
    // The four ssdp class values here get instantiate, duplicate and with-access expansions;
    // discovery and message get with-access only.
    evobject.BgL_evalzd2expandzd2instantiatez00(ssdp.BgL_ssdpzd2rootzd2);
    evobject.BgL_evalzd2expandzd2duplicatez00(ssdp.BgL_ssdpzd2rootzd2);
    evobject.BgL_evalzd2expandzd2withzd2accesszd2(ssdp.BgL_ssdpzd2rootzd2);
    evobject.BgL_evalzd2expandzd2instantiatez00(ssdp.BgL_ssdpzd2mzd2searchz00);
    evobject.BgL_evalzd2expandzd2duplicatez00(ssdp.BgL_ssdpzd2mzd2searchz00);
    evobject.BgL_evalzd2expandzd2withzd2accesszd2(ssdp.BgL_ssdpzd2mzd2searchz00);
    evobject.BgL_evalzd2expandzd2instantiatez00(ssdp.BgL_ssdpzd2responsezd2);
    evobject.BgL_evalzd2expandzd2duplicatez00(ssdp.BgL_ssdpzd2responsezd2);
    evobject.BgL_evalzd2expandzd2withzd2accesszd2(ssdp.BgL_ssdpzd2responsezd2);
    evobject.BgL_evalzd2expandzd2instantiatez00(ssdp.BgL_ssdpzd2notifyzd2);
    evobject.BgL_evalzd2expandzd2duplicatez00(ssdp.BgL_ssdpzd2notifyzd2);
    evobject.BgL_evalzd2expandzd2withzd2accesszd2(ssdp.BgL_ssdpzd2notifyzd2);
    evobject.BgL_evalzd2expandzd2withzd2accesszd2(ssdp.BgL_ssdpzd2discoveryzd2);
    evobject.BgL_evalzd2expandzd2withzd2accesszd2(ssdp.BgL_ssdpzd2messagezd2);
    // Index 1 makes this instance's funcall0 read ssdp's response variable and its funcall1 assign
    // it. constants[0] holds ssdp-response, so the symbol slot and the index must be kept in step.
    procedure responseRef = new make_lib();
    responseRef.index = 1;
    evenv.BgL_definezd2primopzd2refz12z12((symbol)constants[0], responseRef);
    evenv.BgL_definezd2primopz12zc0((symbol)constants[1],
      content.BgL_upnpzd2contentzd2directoryzd2browsezd2parsezd2responsezd2envz00);
    evenv.BgL_definezd2primopz12zc0((symbol)constants[2],
      ssdp.BgL_ssdpzd2parsezd2locationzd2envzd2);
    procedure discoveryRef = new make_lib();
    discoveryRef.index = 2;
    evenv.BgL_definezd2primopzd2refz12z12((symbol)constants[3], discoveryRef);
    evenv.BgL_definezd2primopz12zc0((symbol)constants[4],
      ssdp.BgL_ssdpzd2discoverzd2loopzd2envzd2);
    procedure rootRef = new make_lib();
    rootRef.index = 3;
    evenv.BgL_definezd2primopzd2refz12z12((symbol)constants[5], rootRef);
    evenv.BgL_definezd2primopz12zc0((symbol)constants[6],
      ssdp.BgL_ssdpzd2discoverzd2mzd2searchzd2envz00);
    procedure messageRef = new make_lib();
    messageRef.index = 4;
    evenv.BgL_definezd2primopzd2refz12z12((symbol)constants[7], messageRef);
    procedure mSearchRef = new make_lib();
    mSearchRef.index = 5;
    evenv.BgL_definezd2primopzd2refz12z12((symbol)constants[8], mSearchRef);
    // constants[9] holds append-21010, which is bound to the static index-0 append instance.
    evenv.BgL_definezd2primopz12zc0((symbol)constants[9], appendEnv);
    evenv.BgL_definezd2primopz12zc0((symbol)constants[10],
      soap.BgL_soapzd2envelopezd2envz00);
    evenv.BgL_definezd2primopz12zc0((symbol)constants[11],
      content.BgL_upnpzd2contentzd2directoryzd2browsezd2envz00);
    evenv.BgL_definezd2primopz12zc0((symbol)constants[12],
      ssdp.BgL_ssdpzd2discoverzd2quitzd2envzd2);
    procedure notifyRef = new make_lib();
    notifyRef.index = 6;
    evenv.BgL_definezd2primopzd2refz12z12((symbol)constants[13], notifyRef);
    return unspecified.unspecified;
  }

  // Two-argument append: copies the list x and shares y as its tail.
  private static Object appendImpl(procedure self, Object x, Object y)
  {
    // x must be a pair or nil; anything else raises a type error that names the &append-21010
    // procedure and the pair-nil expectation.
    if (!(x instanceof pair) && x != nil.nil)
      throw foreign.fail(error.BgL_typezd2errorzd2(foreign.BFALSE, foreign.BFALSE,
        appendName, pairNilName, x), foreign.BFALSE, foreign.BFALSE);
    if (x != nil.nil)
    {
      // head is a sentinel whose car is never used; the copied list starts at head.cdr.
      pair head = foreign.MAKE_PAIR(nil.nil, y);

      Object rest = x;
      pair tail = head;

      do
      {
        // The loop ends at the first rest that is not a pair, which is nil for a proper list.
        if (!(rest instanceof pair))
          return head.cdr;
        // Each new pair already ends in y, so the last copy needs no extra step. Example: x = (1
        // 2), y = (3) builds (1 . y), then (1 2 . y), and returns (1 2 3) with y shared, not
        // copied.
        pair next = foreign.MAKE_PAIR(((pair)rest).car, y);
        tail.cdr = next;
        rest = ((pair)rest).cdr;
        tail = next;
      }

      while (true);
    }

    // An empty x returns y itself rather than a copy.
    return y;
  }

  static
  {
    // This instance has index 0 and arity 2, so funcall2 and apply route it to appendImpl.
    appendEnv = new make_lib();
    appendEnv.index = 0;
    appendEnv.arity = 2;

    // The order of names fixes the constants slots, filled from 13 down to 0, that initEval uses.
    exportedNames = foreign.jstring_to_bstring("ssdp-notify ssdp-discover-quit upnp-content-directory-browse soap-envelope append-21010 ssdp-m-search ssdp-message ssdp-discover-m-search ssdp-root ssdp-discover-loop ssdp-discovery ssdp-parse-location upnp-content-directory-browse-parse-response ssdp-response ");
    moduleNameBytes = foreign.jstring_to_bstring("__upnp_makelib");
    pairNilName = foreign.jstring_to_bstring("pair-nil");
    // appendName and pairNilName serve only as the procedure name and expected type in
    // appendImpl's type error.
    appendName = foreign.jstring_to_bstring("&append-21010");
  }
}
