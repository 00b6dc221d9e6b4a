/*
 * Decodes one message from a ByteReader incrementally into a fresh attachment of named values.
 * parse() steps through a state machine: magic byte 86, version 1, an unsigned 16-bit field count,
 * then for each field a one-byte name length, a UTF-8 name, a type code, an optional 4-byte length
 * and the value, which is added to target. Each step checks remaining() before reading, so when
 * bytes run short it returns AGAIN without consuming that step's input, and a later call resumes
 * there once more data has arrived. Bad header bytes or type codes give INVALID; after the last
 * field it returns COMPLETE.
 */
package app.protocol.decode;

import app.attachment.AttachmentDataImpl;
import app.attachment.AttachmentMeta;
import app.protocol.ParseResult;

public class MessageParser {
  /**
   * Kept between parse() calls so that a message split across reads resumes at the step that ran
   * short.
   */
  public ParseState state;
  /**
   * A fresh AttachmentDataImpl for each message; FIELD_COMPLETE casts to that type.
   */
  public AttachmentMeta target;
  
  public int fieldCount;
  public int fieldsRead;
  
  public short nameLength;
  public String fieldName;
  public short valueType;
  public long valueLength;
  public Object value;
  
  
  public MessageParser() {
    reset();
  }
  
  
  /**
   * Must run before each new message, because MSG_COMPLETE keeps returning COMPLETE until then.
   */
  public void reset() {
    state = ParseState.MSG_BEGIN;
    target = new AttachmentDataImpl();
    
    fieldCount = 0;
    fieldsRead = 0;
    
    nameLength = 0;
    fieldName = null;
    valueType = 0;
    valueLength = 0;
  }
  
  
  public ParseResult parse(ByteReader in) {
    while(true) {
      ParseState nextState;
      switch(state) {
      // Consumes nothing; it only moves on to the magic-byte check.
      case MSG_BEGIN:
        nextState = ParseState.PROTO_MAGIC;
        break;
      case PROTO_MAGIC:
        if(in.remaining() < 1) {
          return ParseResult.AGAIN;
        }
        byte magic = (byte) in.readByte();
        if(magic != 86) {
          return ParseResult.INVALID;
        }
        nextState = ParseState.PROTO_VERSION;
        break;
      case PROTO_VERSION:
        if(in.remaining() < 1) {
          return ParseResult.AGAIN;
        }
        byte version = in.readByte();
        if(version != 1) {
          return ParseResult.INVALID;
        }
        nextState = ParseState.FIELD_COUNT;
        break;
      case FIELD_COUNT:
        if(in.remaining() < 2) {
          return ParseResult.AGAIN;
        }
        // Masking gives 0..65535, so bytes ff ff mean 65535 fields rather than -1.
        fieldCount = in.readShort() & 0xffff;
        nextState = ParseState.FIELD_BEGIN;
        break;
        
      case FIELD_BEGIN:
        // A count of 0 completes the message with no fields.
        if(fieldsRead == fieldCount) {
          nextState = ParseState.MSG_COMPLETE;
        } else {
          nextState = ParseState.NAME_LEN;
        }
        break;
      case NAME_LEN:
        if(in.remaining() < 1) {
          return ParseResult.AGAIN;
        }
        nameLength = in.readUnsignedByte();
        nextState = ParseState.NAME;
        break;
        
      case NAME:
        if(in.remaining() < nameLength) {
          return ParseResult.AGAIN;
        }
        fieldName = in.readString(ValueCodec.UTF8, nameLength);
        nextState = ParseState.VALUE_TYPE;
        break;
        
      case VALUE_TYPE:
        if(in.remaining() < 1) {
          return ParseResult.AGAIN;
        }
        valueType = in.readUnsignedByte();
        nextState = ParseState.VALUE_LEN;
        break;
      case VALUE_LEN:
        // Value size by type code
        switch(valueType) {
        case 1:
        case 2:
        case 9:
        case 10:
        case 11:
        case 12:
          valueLength = 1;
          break;
          
        case 3:
        case 4:
          valueLength = 2;
          break;
          
        case 5:
        case 6:
        case 13:
          valueLength = 4;
          break;
          
        case 7:
        case 8:
        case 14:
          valueLength = 8;
          break;
          
        // String and binary data carry their own length
        case 15:
        case 16:
          if(in.remaining() < 4) {
            return ParseResult.AGAIN;
          }
          valueLength = (long) in.readInt() & 0xffffffffL;
          break;
          
        default:
          return ParseResult.INVALID;
        }
        nextState = ParseState.VALUE;
        break;
        
      case VALUE:
        // The whole value must be buffered before it is decoded; values are never read in parts.
        // A length above Integer.MAX_VALUE can never be buffered, so it goes on to be rejected.
        if(valueLength <= Integer.MAX_VALUE && in.remaining() < valueLength) {
          return ParseResult.AGAIN;
        }
        Object value;
        switch(valueType) {
        case 15:
          if(valueLength > Integer.MAX_VALUE) {
            return ParseResult.INVALID;
          }
          value = in.readString(ValueCodec.UTF8, (int) valueLength);
          break;
        case 16:
          if(valueLength > Integer.MAX_VALUE) {
            return ParseResult.INVALID;
          }
          int bytesLength = (int) valueLength;
          if(in.remaining() < bytesLength) {
            throw new ArrayIndexOutOfBoundsException();
          }
          
          // Copies straight out of the reader's backing array and advances its position directly.
          byte[] bytes = new byte[bytesLength];
          System.arraycopy(in.buffer, in.position, bytes, 0, bytesLength);
          in.position += bytesLength;
          value = bytes;
          break;
        default:
          // The remaining codes are fixed-size, were already checked against remaining(), and are
          // decoded by ValueCodec.readValue.
          value = ValueCodec.readValue((byte)valueType, in);
        }
        this.value = value;
        nextState = ParseState.FIELD_COMPLETE;
        break;
      case FIELD_COMPLETE:
        AttachmentDataImpl targetImpl = (AttachmentDataImpl) target;
        // If checkKey or the add throws, state stays FIELD_COMPLETE with the value already
        // consumed, and fieldsRead is not incremented.
        targetImpl.checkKey(fieldName);
        targetImpl.addValueWithKey(fieldName, this.value);
        fieldsRead += 1;
        nextState = ParseState.FIELD_BEGIN;
        break;
      case MSG_COMPLETE:
        return ParseResult.COMPLETE;
      default:
        continue;
      }
      state = nextState;
    }
  }
  
  
  public static enum ParseState {
    MSG_BEGIN,
    PROTO_MAGIC,
    PROTO_VERSION,
    FIELD_COUNT,
    FIELD_BEGIN,
    NAME_LEN,
    NAME,
    VALUE_TYPE,
    VALUE_LEN,
    VALUE,
    FIELD_COMPLETE,
    MSG_COMPLETE,
  }
}
