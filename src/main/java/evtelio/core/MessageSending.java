/*
 * Builds an outgoing message as a command code plus a big-endian byte payload that grows with each
 * write. Each write allocates a new array of exactly the needed size, copies the first length
 * bytes of the old payload, appends its value and advances length, so data.length equals length
 * after any write. Strings carry a two-byte length prefix and byte arrays a four-byte one.
 * writeCopyData and skip append with no prefix.
 */
package evtelio.core;

public class MessageSending {

    public short CMD;
    /**
     * Payload buffer. It may be null or longer than length, and only its first length bytes count
     * as content.
     */
    public byte[] data;
    /**
     * Count of valid payload bytes, which is the offset where the next write appends.
     */
    public int length;

    /**
     * No payload yet, and length is 0, so the first write copies nothing from the null array.
     */
    public MessageSending(short CMD) {
        this.CMD = CMD;
        this.data = null;
    }

    /**
     * Allocates sz bytes but leaves length at 0, so these bytes are not content and the first
     * write replaces the array.
     */
    public MessageSending(short CMD, int sz) {
        this.CMD = CMD;
        this.data = new byte[sz];
    }

    public MessageSending(short CMD, byte action) {
        this.CMD = CMD;
        this.data = new byte[1];
        this.data[0] = action;
        this.length = 1;
    }

    /**
     * Stores the given array as the payload, so data must not be null.
     */
    public MessageSending(short CMD, byte[] data) {
        this.CMD = CMD;
        this.data = data;
        this.length = data.length;
    }

    /**
     * Appends delta zero bytes, since a new byte array is zero-filled. For example, length 3 and
     * delta 2 gives length 5 with the last two bytes 0.
     */
    public final void skip(int delta) {
        byte[] nx = new byte[length + delta];
        for (int i = 0; i < length; i++) {
            nx[i] = data[i];
        }
        data = nx;
        length += delta;
    }

    public final void writeBoolean(boolean value) {
        byte[] nx = new byte[length + 1];
        for (int i = 0; i < length; i++) {
            nx[i] = data[i];
        }
        nx[length] = (byte) (value ? 1 : 0);
        data = nx;
        length += 1;
    }

    public final void writeByte(byte value) {
        byte[] nx = new byte[length + 1];
        for (int i = 0; i < length; i++) {
            nx[i] = data[i];
        }
        nx[length] = value;
        data = nx;
        length += 1;
    }

    /**
     * High byte first: 0x1234 appends 0x12 then 0x34; writeInt and writeLong follow the same
     * order.
     */
    public final void writeShort(short value) {
        byte[] nx = new byte[length + 2];
        for (int i = 0; i < length; i++) {
            nx[i] = data[i];
        }
        nx[length] = (byte) (value >>> 8);
        nx[length + 1] = (byte) value;
        data = nx;
        length += 2;
    }

    public final void writeInt(int value) {
        byte[] nx = new byte[length + 4];
        for (int i = 0; i < length; i++) {
            nx[i] = data[i];
        }
        nx[length] = (byte) (value >>> 24);
        nx[length + 1] = (byte) (value >>> 16);
        nx[length + 2] = (byte) (value >>> 8);
        nx[length + 3] = (byte) (value);
        data = nx;
        length += 4;
    }

    public final void writeLong(long value) {
        byte[] nx = new byte[length + 8];
        for (int i = 0; i < length; i++) {
            nx[i] = data[i];
        }
        nx[length] = (byte) (value >>> 56);
        nx[length + 1] = (byte) (value >>> 48);
        nx[length + 2] = (byte) (value >>> 40);
        nx[length + 3] = (byte) (value >>> 32);
        nx[length + 4] = (byte) (value >>> 24);
        nx[length + 5] = (byte) (value >>> 16);
        nx[length + 6] = (byte) (value >>> 8);
        nx[length + 7] = (byte) (value);
        data = nx;
        length += 8;
    }

    /**
     * Appends the IEEE 754 bit pattern as a big-endian int; writeDouble does the same through a
     * long.
     */
    public final void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    public final void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    /**
     * Prefixes the bytes with a four-byte big-endian count. Null and empty arrays both write only
     * a zero count, so a reader cannot tell them apart.
     */
    public final void writeByteArray(byte[] bArray) {
        if (bArray == null || bArray.length == 0) {
            writeInt(0);
            return;
        }
        int lenb = bArray.length;
        byte[] nx = new byte[length + 4 + lenb];
        for (int i = 0; i < length; i++) {
            nx[i] = data[i];
        }
        nx[length] = (byte) (lenb >>> 24);
        nx[length + 1] = (byte) (lenb >>> 16);
        nx[length + 2] = (byte) (lenb >>> 8);
        nx[length + 3] = (byte) (lenb);
        // Moves past the prefix first so the copy loop below indexes from the new length.
        length += 4;
        for (int i = 0; i < lenb; i++) {
            nx[i + length] = bArray[i];
        }
        data = nx;
        length += lenb;
    }

    /**
     * Appends the whole array raw, with no length prefix; bArray must not be null.
     */
    public final void writeCopyData(byte[] bArray) {
        writeCopyData(bArray, 0, bArray.length);
    }

    /**
     * Copies ba_length bytes starting at bpos, so bpos + ba_length must not exceed bArray.length.
     */
    public final void writeCopyData(byte[] bArray, int bpos, int ba_length) {
        byte[] nx = new byte[length + ba_length];
        for (int i = 0; i < length; i++) {
            nx[i] = data[i];
        }
        for (int i = 0; i < ba_length; i++) {
            nx[i + length] = bArray[i + bpos];
        }
        data = nx;
        length += ba_length;
    }

    /**
     * Returns the number of bytes appended, prefix included. A null string writes only a zero
     * prefix.
     */
    public final int writeString(String s) {
        if (s == null) {
            writeShort((short) 0);
            return 2;
        }
        int charCode;
        int strlen = s.length();
        // utflen counts encoded bytes: one for chars 1 to 0x7F, two for 0 and 0x80 to 0x7FF, three
        // above 0x7FF. For example, "aé" gives 1 + 2 = 3.
        int utflen = 0;
        int c;
        int count = 0;

        /* use charAt instead of copying String to char array */
        for (int i = 0; i < strlen; i++) {
            charCode = s.charAt(i);
            if ((charCode > 0x0000) && (charCode <= 0x007F)) {
                utflen++;
            } else if (charCode > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }
        // Sized larger than needed; only the first utflen + 2 bytes are copied out below.
        byte[] bstr = new byte[(utflen << 1) + 2];
        //write size
        bstr[count++] = (byte) (utflen >>> 8);
        bstr[count++] = (byte) utflen;
        // Copies leading one-byte chars and stops at the first char that needs two or three bytes;
        // the while loop resumes from that index.
        for (c = 0; c < strlen; c++) {
            charCode = s.charAt(c);
            if (!((charCode > 0x0000) && (charCode <= 0x007F))) {
                break;
            }
            bstr[count++] = (byte) charCode;
        }

        while (c < strlen) {
            charCode = s.charAt(c);
            if ((charCode > 0x0000) && (charCode <= 0x007F)) {
                bstr[count++] = (byte) charCode;
            } else if (charCode > 0x07FF) {
                bstr[count++] = (byte) (0xE0 | ((charCode >> 12) & 0x0F));
                bstr[count++] = (byte) (0x80 | ((charCode >> 6) & 0x3F));
                bstr[count++] = (byte) (0x80 | ((charCode) & 0x3F));
            } else {
                bstr[count++] = (byte) (0xC0 | ((charCode >> 6) & 0x1F));
                bstr[count++] = (byte) (0x80 | (charCode & 0x3F));
            }
            c++;
        }

        // For "aé" the bytes are 0, 3, then 0x61, 0xC3, 0xA9, so 5 bytes are appended and
        // returned.
        int bstr_len = utflen + 2;
        byte[] nx = new byte[length + bstr_len];
        for (int i = 0; i < length; i++) {
            nx[i] = data[i];
        }
        for (int i = 0; i < bstr_len; i++) {
            nx[i + length] = bstr[i];
        }
        data = nx;
        length += bstr_len;

        return bstr_len;
    }

    /**
     * Only the first length bytes are copied.
     */
    public MessageSending cloneData() {
        byte[] nx = new byte[length];
        for (int i = 0; i < length; i++) {
            nx[i] = data[i];
        }
        // The clone owns its own array and takes its length from it, so later writes to either
        // message leave the other unchanged.
        return new MessageSending(CMD, nx);
    }

    /**
     * Prints the first length bytes as signed decimals, for example [0,3,97].
     */
    public final void trace() {
        if (length == 0) {
            System.out.println("[]");
        } else {
            System.out.print("[" + data[0]);
            for (int i = 1; i < length; i++) {
                System.out.print("," + data[i]);
            }
            System.out.println("]");
        }
    }
}
