/*
 * Sends a UPnP ContentDirectory Browse request over SOAP and turns the reply into a list of
 * entries. The two static procedures are instances of this class that differ only by index.
 * funcall2 handles index 0: it takes a control URL and an object id as byte strings, posts the
 * request built by the soap envelope procedure, and passes the raw reply bytes to the index 1
 * procedure. funcall1 handles index 1: it parses that reply into one (tag id title resource) list
 * per container or item. Calls with any other index, or with the wrong number of arguments, go to
 * the superclass.
 */
package solretro.upnp;

import org.w3c.dom.*;
import org.xml.sax.InputSource;
import solretro.*;

import java.io.*;
import java.net.*;
import javax.xml.parsers.*;

public class content extends procedure
{
  private static final String SERVICE = "urn:schemas-upnp-org:service:ContentDirectory:1";
  public static procedure BgL_upnpzd2contentzd2directoryzd2browsezd2envz00 = new content(0, 2);
  public static procedure BgL_upnpzd2contentzd2directoryzd2browsezd2parsezd2responsezd2envz00 = new content(1, 1);

  /**
   * The index picks the case in funcall1 or funcall2, and the arity is the argument count the
   * procedure is published with.
   */
  private content(int index, int arity)
  {
    this.index = index;
    this.arity = arity;
  }

  public Object funcall1(Object o1)
  {
    switch (super.index)
    {
    case 1:
      NodeList nodes;
      try
      {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // The reply is parsed twice. The first parse reads the SOAP reply, and the text of its
        // first Result element is parsed again as a separate document, whose root children are the
        // entries. If no Result element exists, item(0) is null and the NullPointerException
        // leaves as a RuntimeException.
        nodes = builder.parse(new InputSource(new StringReader(builder.parse(new ByteArrayInputStream((byte[])o1))
          .getElementsByTagName("Result").item(0).getTextContent()))).getDocumentElement().getChildNodes();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
      Object result = nil.nil;
      // Children are walked from last to first and each entry is put in front, so the list keeps
      // document order. With container 1 then item 2, item 2 is added first and container 1 ends
      // up at the head. The node name must be exactly container or item, because matches tests the
      // whole name, so text nodes are skipped.
      for (int i = nodes.getLength(); i-- > 0; )
        if (nodes.item(i).getNodeName().matches("container|item"))
        {
          Element e = (Element)nodes.item(i);
          NodeList res = e.getElementsByTagName("res");
          // The fourth element is the first res text, or an empty string when the entry has no
          // res. A missing dc:title makes item(0) null, and the exception is thrown here outside
          // the try.
          result = foreign.MAKE_PAIR(foreign.MAKE_PAIR(bytes(e.getTagName()), foreign.MAKE_PAIR(bytes(e.getAttribute("id")),
            foreign.MAKE_PAIR(bytes(e.getElementsByTagName("dc:title").item(0).getTextContent()), foreign.MAKE_PAIR(
            bytes(res.getLength() == 0 ? "" : res.item(0).getTextContent()), nil.nil)))), result);
        }
      return result;
    }
    return super.funcall1(o1);
  }

  public Object funcall2(Object o1, Object o2)
  {
    switch (super.index)
    {
    case 0:
      try
      {
        // The RequestedCount and StartingIndex of 0 ask for all direct children of object o2 in
        // one reply.
        URLConnection c = new URL(new String((byte[])o1)).openConnection();
        // With output enabled, writing to the HTTP connection turns the request into a POST.
        c.setDoOutput(true);
        c.setRequestProperty("SOAPAction", "\"" + SERVICE + "#Browse\"");
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write((byte[])soap.BgL_soapzd2envelopezd2envz00.funcall1(bytes("<u:Browse xmlns:u=\""
          + SERVICE + "\"><ObjectID>" + new String((byte[])o2) + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
          + "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria/>"
          + "</u:Browse>")));
        // getInputStream sends the request and throws IOException on an HTTP error status. A 500
        // therefore surfaces as a RuntimeException and is never parsed.
        return BgL_upnpzd2contentzd2directoryzd2browsezd2parsezd2responsezd2envz00.funcall1(
          c.getInputStream().readAllBytes());
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
    }
    return super.funcall2(o1, o2);
  }

  private static byte[] bytes(String s)
  {
    return foreign.jstring_to_bstring(s);
  }

  /**
   * Needs no setup, because both procedures are built by static initializers.
   */
  public static Object BgL_modulezd2initializa7ationz75(int checksum, byte[] from)
  {
    return unspecified.unspecified;
  }
}
