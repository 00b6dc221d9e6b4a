/*
 * Converts between entry values and the wire format that MessageParser reads. writeMessage emits
 * 86, version 1 and a big-endian 16-bit count of non-null entries. For each such entry it then
 * writes a name length, the name bytes, a type code and the value, and strings and byte arrays are
 * followed by their raw bytes. Floats and doubles use their own sign, mantissa and exponent
 * layout, which readValue reverses. The writer is always big-endian while readValue follows the
 * ByteReader's order, so the two agree only when that order is big-endian.
 */
package app.protocol.decode;

import app.attachment.AttachmentDataImpl;
import app.attachment.AttachmentMeta;
import app.attachment.TextBytes;
import app.pair.ValueIndexPair;
import app.protocol.ProtocolException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

public class ValueCodec {
  public static final Charset UTF8 = Charset.forName("UTF-8");


  public static void writeMessage(
      final AttachmentMeta msg,
      final OutputStream out)
  throws IOException {
    final AttachmentDataImpl msgImpl = (AttachmentDataImpl) msg;
    // The same view is iterated twice, once to count and once to write, so both passes must see
    // the same keys.
    final Set<String> keySet = Collections.unmodifiableSet(msgImpl.entries.keySet());
    // Null values are skipped below, so they are not counted.
    int totalFields = 0;
    for(String fieldName : keySet) {
      if(msgImpl.entries.get(fieldName) != null) {
        totalFields++;
      }
    }

    // The count is written as two bytes, so at most 65535 fields fit.
    if(totalFields > 0xffff) {
      throw new ProtocolException("Too many entries, maximum is 65535");
    }
    // Magic, version and field count
    final byte[] metaBytes = new byte[]{
        86,
        1,
        (byte) ((totalFields >> 8) & 0xff),
        (byte) ((totalFields >> 0) & 0xff),
        };
    out.write(metaBytes);

    final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    for(String fieldName : keySet) {
      msgImpl.checkKey(fieldName);

      Object value = msgImpl.entries.get(fieldName);
      if(value == null) {
        continue;
      }

      // Room for the length byte, the name, the type code and either an 8-byte value or a 4-byte
      // length.
      ByteBuffer header = ByteBuffer.allocate(256+1+15);
      header.order(byteOrder);
      
      if(fieldName.length() > 255) {
        throw new ProtocolException("Fieldname too long: " + fieldName);
      }
      header.put((byte) fieldName.length());
      header.put(TextBytes.toBytes(fieldName));
      
      byte[] data = null;
 
      // Written as 1 or 0; readValue treats only 1 as true.
      if(value instanceof Boolean) {
        header.put((byte) 9);
        final byte b;
        if((Boolean)value) {
          b = 1;
        } else {
          b = 0;
        }
        header.put(b);
      }
      else if(value instanceof Byte) {
        // Byte, Short, Integer and Long go out as the signed codes 1, 3, 5 and 7; the unsigned
        // codes are never written here.
        header.put((byte) 1);
        final byte b = (Byte) value;
        header.put(b);
      }
      else if(value instanceof Short) {
        header.put((byte) 3);
        header.putShort((short)value);
      }
      else if(value instanceof Integer) {
        header.put((byte) 5);
        header.putInt((int)value);
      }
      else if(value instanceof Long) {
        header.put((byte) 7);
        header.putLong((long)value);
      }
      else if(value instanceof Float) {
        // Float format HEADER
        header.put((byte) 13);

        float f = (float) value;
        ValueIndexPair<Float> result;

        // Zero satisfies f + f == f; zero, infinities and NaN skip the bit split and keep exponent
        // 0.
        if (f + f == f || Float.isInfinite(f) || Float.isNaN(f)) {
          result = new ValueIndexPair<>(f, 0);
        } else {
          int bits = Float.floatToIntBits(f);
          int exponent = (bits & 0x7f800000) >> 23;

          int e = (exponent - 127) + 1;
          // Forcing the biased exponent to 126 gives a fraction in [0.5, 1) with f = fraction * 2^e.
          // Example: 3.0 has exponent 128, so e = 2 and the fraction is 0.75.
          int fractionBits = (bits & 0x807fffff)
              | (126 << 23);//normalize to float between -1 and 1
          float fraction = Float.intBitsToFloat(fractionBits);
          if (f < 0) {
            fraction = -fraction;
          }

          result = new ValueIndexPair<>(fraction, e);
        }

        boolean signBit = f < 0;
        int signModifier = (signBit ? Integer.MIN_VALUE : 0x0);
        // Maps |fraction| in [0.5, 1) onto 1..8388607 and zero onto 0; for 3.0 the fraction 0.75
        // gives 0.5 * 8388606 + 1 = 4194304.
        int mantissa = ((result.value == 0) ? 0 : (int) ((Math.abs(result.value) - 0.5F) * 2 * 8388606F + 1));
        int exponent = result.index;


        // Sign in bit 31, mantissa in bits 8..30 and the exponent biased by 126 in the low byte.
        // For 3.0 this is (4194304 << 8) + 128 = 0x40000080.
        int encoded = signModifier // sign bit
            + (mantissa << 8) // mantissa
            + ((exponent + 126) & 0xff);

        header.putInt(encoded);
      }
      else if(value instanceof Double) {
        // Double format HEADER
        header.put((byte) 14);

        double d = (double) value;
        ValueIndexPair<Double> result;

        if (d + d == d || Double.isInfinite(d) || Double.isNaN(d)) {
          result = new ValueIndexPair<>(d, 0);
        } else {
          long bits = Double.doubleToLongBits(d);
          int exponent = (int) ((bits & 0x7ff0000000000000L) >> 52);

          int e = (exponent - 1023) + 1;
          // As for floats, forcing the biased exponent to 1022 gives a fraction in [0.5, 1) with d
          // = fraction * 2^e.
          long fractionBits = (bits & 0x800fffffffffffffL) | (1022L << 52);

          double fraction = Double.longBitsToDouble(fractionBits);
          if (d < 0) {
            fraction = -fraction;
          }

          result = new ValueIndexPair<>(fraction, e);
        }

        boolean signBit = d < 0;
        long mantissa = (result.value == 0F) ? 0 : (long) ((Math.abs(result.value) - 0.5) * 2.0 * 4503599627370494D + 1.0);
        long signModifier = (signBit ? Long.MIN_VALUE : 0x0L);
        long exponent = result.index;


        // Sign in bit 63, mantissa in bits 11..62 and the exponent biased by 1022 in the low 11
        // bits; 3.0 has e = 2, which is stored as 1024.
        long encoded = signModifier // sign bit
            + (mantissa << 11L) // mantissa
            + ((exponent + 1022) & 0x7ffL);

        header.putLong(encoded);
      }
      else if(value instanceof String || value instanceof byte[]) {
        int len;
        if(value instanceof String) {
          data = TextBytes.toBytes(value);
          header.put((byte) 15);
          if(data != null) {
            len = data.length;
          } else {
            len = 0;
          }
        } else {
          data = (byte[]) value;
          len = data.length;
          header.put((byte) 16);
        }
        header.putInt(len);
      }
      else {
        // Earlier fields have already been written to out when this throws.
        throw new RuntimeException("Type not supported: " + value.getClass());
      }

      // Writes only the filled part of the header.
      out.write(header.array(), 0, header.position());
      if(data != null) {
        out.write(data);
      }
    }
  }



  /**
   * Decodes one fixed-size value in the reader's byte order. Unsigned codes widen, giving a Short
   * for 2, an Integer for 4 and a Long for 6, while 8 returns the same signed long as 7. Too few
   * bytes throw ArrayIndexOutOfBoundsException.
   */
  public static Object readValue(byte valueType, ByteReader in) {
    Object value;
    switch(valueType) {
    case 1: // byte
      value = in.readByte();
      break;
    case 2: // unsigned byte
      value = in.readUnsignedByte();
      break;
    
    case 9: // boolean
      // Any byte other than 1 reads as false.
      if(in.readByte() == 1) {
        value = Boolean.TRUE;
      } else {
        value = Boolean.FALSE;
      }
      break;
    
    case 3: // short
      value = in.readShort();
      break;
    case 4: // unsigned short
      value = in.readShort() & 0xffff;
      break;
      
    case 13: { // float
      final int encoded = in.readInt();

      final int exponent = encoded & 0xff;
      // Clearing the sign bit before the shift stops it from filling the mantissa with ones.
      final float mantissa = ((encoded & 0x7fffffff) >> 8);
      final boolean sign = (encoded & 0x80000000) != 0x00;

      if (mantissa < 1) {
        value = 0F;
      } else {
        int e = exponent - 126;
        float f = mantissa;
        f -= 1;
        f /= 8388606F;
        f /= 2f;
        f += 0.5f;
        // Reverses the encoder: 0x40000080 gives mantissa 4194304, then fraction 4194303 / 8388606
        // / 2 + 0.5 = 0.75 and e = 2, so the result is 3.0.
        f = (float) (f * Math.pow(2, e));

        value = (sign ? -f : f);
      }
    }
    break;

    case 14: { // double
      final long encoded = in.readLong();

      final long exponent = encoded & 0x7ffL;
      final long mantissa = ((encoded & 0x7fffffffffffffffL) >> 11);
      final boolean sign = (encoded & 0x8000000000000000L) != 0x00;

      if (mantissa < 1) {
        value = 0D;
      } else {
        int e = (int) exponent - 1022;
        double f = mantissa;
        f -= 1;
        f /= 4503599627370494D;
        f /= 2D;
        f += 0.5D;
        if (e > 1023) {
          // 2^e would overflow Math.pow, scale stepwise
          f *= Math.pow(2D, 1023D);
          // Double.MAX_VALUE has e = 1024, so this loop doubles once.
          for (int i = 0; i < e - 1023; i++) {
            f *= 2D;
          }
        } else {
          f *= (Math.pow(2D, e));
        }

        value = (sign ? -f : f);
      }
    }
    break;

    case 5: // int
      value = in.readInt();
      break;
    case 6: // unsigned int
      // Masked so that ff ff ff ff gives 4294967295 rather than -1.
      value = (long) in.readInt() & 0xffffffffL;
      break;
      
    case 7: // long
    case 8: // unsigned long
      value = in.readLong();
      break;
    default:
      throw new UnsupportedOperationException("Type not supported: " + valueType);
    }
    return value;
  }
}
