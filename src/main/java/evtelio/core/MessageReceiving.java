package evtelio.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The reading side of MessageSending: reads values big-endian, in the order they were written.
 * A read past length returns 0 (null for a string) and marks the message incorrect.
 */
public class MessageReceiving {

    public short CMD;
    public int length;
    public int offset;
    public boolean isMessageCorrect;
    private byte[] data;

    public MessageReceiving(short CMD, byte[] data, int length) {
        this.CMD = CMD;
        this.data = data;
        this.length = length;
        this.isMessageCorrect = true;
    }

    public MessageReceiving(byte[] data, int length) {
        this((short) 0, data, length);
    }

    public final byte readByte() {
        if (offset + 1 > length) {
            isMessageCorrect = false;
            return 0;
        }
        return data[offset++];
    }

    public final short readShort() {
        if (offset + 2 > length) {
            isMessageCorrect = false;
            return 0;
        }
        offset += 2;
        return (short) (((data[offset - 2] & 0xff) << 8) | (data[offset - 1] & 0xff));
    }

    /**
     * Reads a two-byte length, then that many bytes of modified UTF-8, as writeString writes them.
     */
    public final String readString() {
        int start = offset;
        int utflen = readShort() & 0xffff;
        if (start + 2 > length || offset + utflen > length) {
            isMessageCorrect = false;
            return null;
        }
        offset += utflen;
        try {
            return new DataInputStream(new ByteArrayInputStream(data, start, utflen + 2)).readUTF();
        } catch (IOException e) {
            isMessageCorrect = false;
            return null;
        }
    }

    public final boolean isCorrect() {
        return isMessageCorrect;
    }

    /**
     * True when every read stayed inside the message and the message was read to its end.
     */
    public final boolean validate() {
        return isMessageCorrect && offset == length;
    }
}
