/*
 * Buffers bytes from an InputStream and decodes bytes, shorts, ints, longs and strings in a
 * configurable byte order. readFrom appends at written and grows the array by doubling, while each
 * read consumes from position. Every read checks remaining() first and throws
 * ArrayIndexOutOfBoundsException before moving position, so a failed read changes nothing. reset()
 * rewinds both indices so the same array can be reused.
 */
package app.protocol.decode;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class ByteReader {
  /**
   * Any value other than BIG_ENDIAN is decoded as little-endian.
   */
  public ByteOrder byteOrder;
  /**
   * Valid data occupies [0, written); position indexes the next unread byte, and position <=
   * written <= buffer.length holds after each method.
   */
  public byte[] buffer;
  public int position;
  public int written;
  
  /**
   * Construct an instance backed by a byte array of {@code size}.
   * The byte array can be grown if required.
   */
  public ByteReader(ByteOrder byteOrder, int size) {
    this.byteOrder = byteOrder;
    buffer = new byte[size];
    reset();
  }
  
  
  /**
   * Masking turns the signed byte into 0..255, so 0xff gives 255 rather than -1.
   */
  public short readUnsignedByte() {
    return (short) (readByte() & 0xff);
  }
  
  
  
  /**
   * Combines two 32-bit halves; the low half is masked with 0xffffffffL so a set top bit does not
   * sign-extend into the high half. Big-endian bytes 00 00 00 01 80 00 00 00 give
   * 0x0000000180000000.
   */
  public long readLong() {
    if(remaining() < 8) {
      throw new ArrayIndexOutOfBoundsException();
    }
    byte[] data = buffer;
    int i = position;
    long value;
    if(byteOrder == ByteOrder.BIG_ENDIAN) {
      value = (
          ((data[i+0] & 0xff) << 24)
          + ((data[i+1] & 0xff) << 16)
          + ((data[i+2] & 0xff) << 8)
          + ((data[i+3] & 0xff) << 0)
          );
      value = (value << 32) + (
          ((data[i+4] & 0xff) << 24)
          + ((data[i+5] & 0xff) << 16)
          + ((data[i+6] & 0xff) << 8)
          + ((data[i+7] & 0xff) << 0)
          & 0xffffffffL
          );
    }
    else {
      value = (
          ((data[i+0] & 0xff) << 0)
          + ((data[i+1] & 0xff) << 8)
          + ((data[i+2] & 0xff) << 16)
          + ((data[i+3] & 0xff) << 24)
          & 0xffffffffL
          );
      // Little-endian: bytes 4..7 form the high half, widened to long before the shift by 32.
      value += ((long) (
          ((data[i+4] & 0xff) << 0)
          + ((data[i+5] & 0xff) << 8)
          + ((data[i+6] & 0xff) << 16)
          + ((data[i+7] & 0xff) << 24)
          )) << 32;
    }
    position += 8;
    return value;
  }
  
  
  /**
   * Return the number of remaining bytes that can be read.
   */
  public int remaining() {
    return written - position;
  }
  
  
  public byte readByte() {
    if(remaining() < 1) {
      throw new ArrayIndexOutOfBoundsException();
    }
    return buffer[position++];
  }
  
  
  /**
   * Big-endian bytes 12 34 give 0x1234 and little-endian gives 0x3412; the cast keeps the sign, so
   * ff ff is -1 and callers that need 0..65535 mask with 0xffff.
   */
  public short readShort() {
    if(remaining() < 2) {
      throw new ArrayIndexOutOfBoundsException();
    }
    byte[] data = buffer;
    int i = position;
    short value;
    if(byteOrder == ByteOrder.BIG_ENDIAN) {
      value = (short) (
          (
            ((data[i+0] & 0xff) << 8) +
            ((data[i+1] & 0xff) << 0)
          )
        );
    } else {
      value = (short) (
          (
            ((data[i+0] & 0xff) << 0) +
            ((data[i+1] & 0xff) << 8)
          )
        );
    }
    position += 2;
    return value;
  }
  
  
  public void reset() {
    position = 0;
    written = 0;
  }
  
  
  public String readString(Charset charset, int len) {
    if(remaining() < len) {
      throw new ArrayIndexOutOfBoundsException();
    }
    String s = new String(buffer, position, len, charset);
    position += len;
    return s;
  }


  public int readInt() {
    if(remaining() < 4) {
      throw new ArrayIndexOutOfBoundsException();
    }
    byte[] data = buffer;
    int i = position;
    int value;
    if(byteOrder == ByteOrder.BIG_ENDIAN) {
      value = (
          ((data[i+0] & 0xff) << 24)
          + ((data[i+1] & 0xff) << 16)
          + ((data[i+2] & 0xff) << 8)
          + ((data[i+3] & 0xff) << 0)
          );
    }
    else {
      value = (
          ((data[i+0] & 0xff) << 0)
          + ((data[i+1] & 0xff) << 8)
          + ((data[i+2] & 0xff) << 16)
          + ((data[i+3] & 0xff) << 24)
        );
    }
    position += 4;
    return value;
  }


  /**
   * Doubles the capacity and copies only [0, written). Doubling past Integer.MAX_VALUE wraps to a
   * negative size, which the check catches.
   */
  public final void grow(int expand) {
    byte[] oldBuffer = buffer;
    int newSize = oldBuffer.length * 2;
    if(newSize < oldBuffer.length) {
      throw new RuntimeException("Maximum size reached");
    }
    byte[] newBuffer = new byte[newSize];
    System.arraycopy(oldBuffer, 0, newBuffer, 0, written);
    buffer = newBuffer;
  }


  /**
   * Performs a single read of at most maxLen bytes, which may return fewer than asked; callers
   * that need more must call again. End of stream raises EOFException instead of returning.
   */
  public void readFrom(InputStream in, int maxLen) throws IOException {
    // One doubling may leave less than maxLen free, so it doubles until the read fits.
    while(buffer.length - written < maxLen) {
      grow(maxLen);
    }
    int n = in.read(buffer, written, maxLen);
    if(n < 0) {
      throw new EOFException();
    }
    written += n;
  }

}
