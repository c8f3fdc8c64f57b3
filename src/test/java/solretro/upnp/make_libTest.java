package solretro.upnp;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import solretro.*;
import solretro.runtime.Eval.evenv;

public class make_libTest
{
  static
  {
    make_lib.solretro_dlopen_init();
    System.setProperty("ssdp.host", "127.0.0.1");
  }

  /**
   * The list is built from the last argument back so it keeps argument order, and Strings become
   * byte strings. A name that is not bound gives null and a NullPointerException.
   */
  static Object call(String name, Object... args)
  {
    Object list = nil.nil;
    for (int i = args.length; i-- > 0; )
      list = foreign.MAKE_PAIR(args[i] instanceof String ? foreign.jstring_to_bstring((String)args[i]) : args[i], list);
    return ((procedure)evenv.global.get(symbol.intern(name))).apply(list);
  }

  @Test
  public void loadingBindsTheClassVariables()
  {
    // The load is expected to bind exactly 14 names.
    assertEquals(14, evenv.global.size());
    for (String name : "ssdp-root ssdp-message ssdp-m-search ssdp-discovery ssdp-response ssdp-notify".split(" "))
    {
      // With no argument, a class variable is read, and with one argument it is set. The loop sets
      // each variable to the test object, checks it, then restores the Class so other tests still
      // see it.
      Object c = call(name);
      assertEquals(name.replace('-', '_'), ((Class<?>)c).getSimpleName());
      call(name, this);
      assertSame(this, call(name));
      call(name, c);
    }
  }

  @Test
  public void appendCopiesTheFirstList() throws Exception
  {
    pair x = foreign.MAKE_PAIR("a", nil.nil), y = foreign.MAKE_PAIR("b", nil.nil);
    // The result copies the head of x and shares y as its tail, leaving x unchanged. An empty
    // first list returns y itself, and a non-list first argument yields the runtime's type error
    // message.
    pair result = (pair)call("append-21010", x, y);
    assertEquals("(a b)", evenv.show(result));
    assertSame(y, result.cdr);
    assertSame(nil.nil, x.cdr);
    assertSame(y, call("append-21010", nil.nil, y));
    try
    {
      call("append-21010", "a", y);
      fail();
    }
    catch (RuntimeException e)
    {
      assertEquals("&append-21010: Type `pair-nil' expected", e.getMessage());
    }
  }

  @Test(expected = RuntimeException.class)
  public void initializationRefusesAnIncompatibleChecksum()
  {
    // Checksum 1 is expected not to match the library's checksum.
    make_lib.BgL_modulezd2initializa7ationz75(1, null);
  }

  @Test
  public void soapEnvelopeBrowseAndParseLocation() throws Exception
  {
    // Port 0 picks a free port. The handler answers 200 to a GET (a null header plus an empty body
    // gives "null") or to a well-formed Browse of object 7, and 500 otherwise, which makes the
    // browse call throw. The same body serves as both the Browse reply and the device description.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      // A GET has no SOAPAction.
      x.sendResponseHeaders((x.getRequestHeaders().getFirst("SOAPAction") + new String(x.getRequestBody().readAllBytes()))
        .matches("null|\"urn:.*:ContentDirectory:1#Browse\"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse .*<ObjectID>7</ObjectID><BrowseFlag>"
        + "BrowseDirectChildren</BrowseFlag>.*</s:Body></s:Envelope>") ? 200 : 500, 0);
      x.getResponseBody().write(("<r><friendlyName>F</friendlyName><service><serviceType>t</serviceType><controlURL>c"
        + "</controlURL></service><Result><![CDATA[<d><container id='1'><dc:title>M</dc:title></container><item id='2'>"
        + "<dc:title>S</dc:title><res>r</res></item></d>]]></Result></r>").getBytes());
      x.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // The container has no res, so its fourth element is empty, shown as the trailing space in "M
    // ".
    assertEquals("((container 1 M ) (item 2 S r))", evenv.show(call("upnp-content-directory-browse", url, "7")));
    assertEquals("ssdp_root name=F services=((t " + url + "c))", evenv.show(call("ssdp-parse-location", url)));
  }

  /**
   * The timeout covers the 2-second wait that M-SEARCH needs after its last reply.
   */
  @Test(timeout = 9000)
  public void mSearchAndLoopReadTheAnswers() throws Exception
  {
    DatagramSocket device = new DatagramSocket();
    // The device socket stands where the group would be, so the M-SEARCH is sent straight to it.
    System.setProperty("ssdp.port", "" + device.getLocalPort());
    CompletableFuture<Object> result = CompletableFuture.supplyAsync(() -> call("ssdp-discover-m-search", "s"));
    DatagramPacket packet = new DatagramPacket(new byte[999], 999);
    device.receive(packet);
    assertTrue(new String(packet.getData()).contains("MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: s\r\n"));
    // The received packet still holds the searcher's address, so sending it back answers the
    // search socket. setData also resets the length to the new text.
    packet.setData("HTTP/1.1 200 OK\r\nUSN: u\r\n".getBytes());
    device.send(packet);
    assertEquals("(ssdp_response st= location= usn=u)", evenv.show(result.get()));
    device.close();
    CompletableFuture<Object> message = new CompletableFuture<>();
    // The loop binds to ssdp.port, which is free again because the device socket was closed just
    // before this.
    result = CompletableFuture.supplyAsync(() -> call("ssdp-discover-loop", new procedure()
    {
      public Object funcall1(Object o1)
      {
        return message.complete(o1);
      }
    }));
    packet.setData("NOTIFY * HTTP/1.1\r\nNTS: a\r\n".getBytes());
    packet.setPort(Integer.getInteger("ssdp.port"));
    // The NOTIFY is resent every 50 ms until the callback fires, because the loop thread may not
    // have bound its socket yet.
    for (device = new DatagramSocket(); !message.isDone(); Thread.sleep(50))
      device.send(packet);
    // quit closes the loop socket, and result.get waits until the loop has returned.
    call("ssdp-discover-quit");
    result.get();
    assertEquals("ssdp_notify nt= nts=a location= usn=", evenv.show(message.get()));
  }
}
