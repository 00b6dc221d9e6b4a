/*
 * Holds one connection's socket and buffered streams together with its decoding state: a
 * MessageParser and a 1024-byte growable ByteReader in the protocol's byte order.
 */
package app.protocol.decode;

import app.protocol.ProtocolSettings;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public class Connection {
  /**
   * Copied into readTimeout by the constructor, so a later change affects only connections created
   * afterwards.
   */
  public static int defaultTimeout;
  
  public int connectTimeout = 30000;
  public int readTimeout;
  
  public volatile Socket socket;
  public volatile BufferedOutputStream output;
  public volatile BufferedInputStream input;
  
  public MessageParser parser;
  public ByteReader buffer;

  
  public Connection() {
    readTimeout = defaultTimeout;
    parser = new MessageParser();
    buffer = new ByteReader(ProtocolSettings.BYTE_ORDER, 1024);
  }

  
  /**
   * Close all open streams.
   */
  public final void close() {
    Socket s = socket;
    if(s == null) {
      return;
    }
    try {
      s.close();
    }
    catch (Exception ignore) {
    }
    
    Closeable c = output;
    if(c != null) {
      try {
        c.close();
      }
      catch (IOException ignore) {
      }
    }
    
    c = input;
    if(c != null) {
      try {
        c.close();
      }
      catch (IOException ignore) {
      }
    }
    
    // Clearing the fields makes a repeated close() return early at the null check.
    socket = null;
    output = null;
    input = null;
  }

  
  public static enum SecurityMode {
    PLAIN,
    TLS,
  }
}
