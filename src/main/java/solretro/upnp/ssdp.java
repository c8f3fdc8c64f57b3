/*
 * Implements SSDP discovery over UDP and reads device descriptions. The one-argument procedure
 * with index 0 sends one M-SEARCH and collects replies until 2 seconds pass with none. Index 1
 * listens on the group port and hands every message to a callback until the index 2 procedure
 * closes the socket it shares through loopSocket. Index 3 fetches a description URL and lists its
 * service types with absolute control URLs. Received datagrams become ssdp_* objects whose public
 * byte[] fields are filled, through reflection, from the header with the same name.
 */
package solretro.upnp;

import org.w3c.dom.*;
import solretro.*;

import java.lang.reflect.Field;
import java.net.*;
import javax.xml.parsers.DocumentBuilderFactory;

public class ssdp extends procedure
{
  /**
   * These fields hold the Class objects of the message types. They stay null until module
   * initialization runs.
   */
  public static Object BgL_ssdpzd2rootzd2, BgL_ssdpzd2messagezd2, BgL_ssdpzd2mzd2searchz00,
    BgL_ssdpzd2discoveryzd2, BgL_ssdpzd2responsezd2, BgL_ssdpzd2notifyzd2;
  public static procedure BgL_ssdpzd2discoverzd2mzd2searchzd2envz00 = new ssdp(0, 1);
  public static procedure BgL_ssdpzd2discoverzd2loopzd2envzd2 = new ssdp(1, 1);
  public static procedure BgL_ssdpzd2discoverzd2quitzd2envzd2 = new ssdp(2, 0);
  public static procedure BgL_ssdpzd2parsezd2locationzd2envzd2 = new ssdp(3, 1);
  /**
   * loop writes this field and quit reads it from another thread, hence volatile. quit works only
   * after a loop has stored its socket.
   */
  private static volatile DatagramSocket loopSocket;

  /**
   * name holds the friendlyName, and services is a list of (serviceType controlURL) lists, empty
   * by default.
   */
  public static class ssdp_root
  {
    public byte[] name;
    public Object services = nil.nil;
  }

  public static abstract class ssdp_message
  {
  }

  /**
   * receive matches each public field name against a header name, so a field must be named exactly
   * like its header.
   */
  public static class ssdp_m_search extends ssdp_message
  {
    public byte[] st;
  }

  /**
   * Holds the location and usn headers that responses and notifications share.
   */
  public static abstract class ssdp_discovery extends ssdp_message
  {
    public byte[] location, usn;
  }

  public static class ssdp_response extends ssdp_discovery
  {
    public byte[] st;
  }

  public static class ssdp_notify extends ssdp_discovery
  {
    public byte[] nt, nts;
  }

  private ssdp(int index, int arity)
  {
    this.index = index;
    this.arity = arity;
  }

  public Object funcall0()
  {
    switch (super.index)
    {
    // Closing the socket makes the receive blocked in loop throw SocketException, which loop
    // treats as a normal end.
    case 2:
      loopSocket.close();
      return unspecified.unspecified;
    }
    return super.funcall0();
  }

  public Object funcall1(Object o1)
  {
    // Checked exceptions from the helpers are rethrown unchecked. Index 2 and unknown indexes fall
    // through to the superclass.
    try
    {
      switch (super.index)
      {
      case 0:
        return mSearch(new String((byte[])o1));
      case 1:
        return loop((procedure)o1);
      case 3:
        return parseLocation(new String((byte[])o1));
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    return super.funcall1(o1);
  }

  /**
   * The system properties are read on every call, so they can be changed after loading. They
   * default to the standard SSDP multicast group and port.
   */
  private static InetSocketAddress group()
  {
    return new InetSocketAddress(System.getProperty("ssdp.host", "239.255.255.250"),
      Integer.getInteger("ssdp.port", 1900));
  }

  /**
   * MX: 2 lets devices delay their reply by up to 2 seconds, which matches the 2000 ms timeout.
   * The timeout restarts with each receive, so a steady stream of replies keeps collecting.
   */
  private static Object mSearch(String st) throws Exception
  {
    InetSocketAddress group = group();
    byte[] request = foreign.jstring_to_bstring("M-SEARCH * HTTP/1.1\r\nHOST: " + group.getHostString() + ":"
      + group.getPort() + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + st + "\r\n\r\n");
    Object answers = nil.nil;
    try (DatagramSocket socket = new DatagramSocket())
    {
      socket.send(new DatagramPacket(request, request.length, group));
      socket.setSoTimeout(2000);
      // The only normal exit is SocketTimeoutException. Replies are put in front, so the list is
      // in reverse arrival order, and any other IOException loses them.
      while (true)
        answers = foreign.MAKE_PAIR(receive(socket), answers);
    }
    catch (SocketTimeoutException e)
    {
      return answers;
    }
  }

  private static Object loop(procedure proc) throws Exception
  {
    InetSocketAddress group = group();
    MulticastSocket socket = new MulticastSocket(group.getPort());
    try
    {
      if (group.getAddress().isMulticastAddress())
        socket.joinGroup(group.getAddress());
      // The socket is published only after the join, so quit always closes a socket that is
      // already listening.
      loopSocket = socket;
      while (true)
        proc.funcall1(receive(socket));
    }
    catch (SocketException e)
    {
      // A SocketException on a closed socket means quit was called. On an open socket it is a real
      // error and is rethrown.
      if (!socket.isClosed())
        throw e;
      return unspecified.unspecified;
    }
    finally
    {
      socket.close();
    }
  }

  /**
   * Datagrams longer than 8192 bytes are cut. The type comes from the first word: NOTIFY,
   * M-SEARCH, or anything else, such as HTTP/1.1 200 OK, is a response.
   */
  private static ssdp_message receive(DatagramSocket socket) throws Exception
  {
    DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
    socket.receive(packet);
    String text = new String(packet.getData(), 0, packet.getLength());
    // In the header regex, the lazy prefix stops at the first line that starts with the field name
    // and a colon (case-insensitive), and $1 keeps the rest of that line. Otherwise the second
    // branch replaces all text with an empty string. For "NOTIFY * HTTP/1.1\r\nNTS: a", nts gets
    // "a" but nt gets "", since "nt" must be followed directly by the colon.
    ssdp_message message = text.startsWith("NOTIFY") ? new ssdp_notify()
      : text.startsWith("M-SEARCH") ? new ssdp_m_search() : new ssdp_response();
    // Each field takes the header of its name, or "".
    for (Field field : message.getClass().getFields())
      field.set(message, foreign.jstring_to_bstring(text.replaceAll("(?ism).*?^" + field.getName()
        + ":([^\r\n]*).*|.*", "$1").trim()));
    return message;
  }

  /**
   * parse(String) treats the location as a URI and fetches it. Tags are matched by literal name,
   * and friendlyName is the first match anywhere in the document.
   */
  private static ssdp_root parseLocation(String location) throws Exception
  {
    Element description = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(location)
      .getDocumentElement();
    ssdp_root root = new ssdp_root();
    root.name = foreign.jstring_to_bstring(text(description, "friendlyName"));
    NodeList services = description.getElementsByTagName("service");
    for (int i = services.getLength(); i-- > 0; )
    {
      Element service = (Element)services.item(i);
      root.services = foreign.MAKE_PAIR(foreign.MAKE_PAIR(foreign.jstring_to_bstring(text(service, "serviceType")),
        foreign.MAKE_PAIR(foreign.jstring_to_bstring(new URL(new URL(location), text(service, "controlURL"))
        .toString()), nil.nil)), root.services);
    }
    return root;
  }

  /**
   * Returns the trimmed text of the first descendant with that tag. A missing tag gives a null
   * item and a NullPointerException, which funcall1 wraps.
   */
  private static String text(Element element, String tag)
  {
    return element.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  /**
   * Publishes the message classes into the static fields that the class variables expose.
   */
  public static Object BgL_modulezd2initializa7ationz75(int checksum, byte[] from)
  {
    BgL_ssdpzd2rootzd2 = ssdp_root.class;
    BgL_ssdpzd2messagezd2 = ssdp_message.class;
    BgL_ssdpzd2mzd2searchz00 = ssdp_m_search.class;
    BgL_ssdpzd2discoveryzd2 = ssdp_discovery.class;
    BgL_ssdpzd2responsezd2 = ssdp_response.class;
    BgL_ssdpzd2notifyzd2 = ssdp_notify.class;
    return unspecified.unspecified;
  }
}
