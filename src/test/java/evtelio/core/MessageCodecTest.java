package evtelio.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MessageCodecTest {

    @Test
    void whatIsWrittenReadsBack() {
        MessageSending ms = new MessageSending((short) 7, (byte) 5);
        ms.writeShort((short) -2);
        assertEquals(2, ms.writeString(null));
        ms.writeString("xin chào \u0000 游戏");
        MessageSending clone = ms.cloneData();
        assertArrayEquals(ms.data, clone.data);

        MessageReceiving mr = new MessageReceiving(clone.CMD, clone.data, clone.length);
        assertEquals(7, mr.CMD);
        assertEquals(5, mr.readByte());
        assertEquals(-2, mr.readShort());
        assertEquals("", mr.readString());
        assertFalse(mr.validate());
        assertEquals("xin chào \u0000 游戏", mr.readString());
        assertTrue(mr.isCorrect());
        assertTrue(mr.validate());
    }

    @Test
    void aReadPastTheEndIsCaught() {
        MessageSending ms = new MessageSending((short) 1, new byte[] { 0, 9 });
        ms.writeByte((byte) 3);
        MessageReceiving mr = new MessageReceiving(ms.data, ms.length);
        assertEquals(9, mr.readShort());
        assertEquals(3, mr.readByte());
        assertTrue(mr.validate());
        assertEquals(0, mr.readShort());
        assertFalse(mr.isCorrect());
        assertFalse(mr.validate());

        MessageSending cut = new MessageSending((short) 1);
        cut.writeShort((short) 10);
        cut.writeByte((byte) 65);
        MessageReceiving shortString = new MessageReceiving(cut.data, cut.length);
        assertNull(shortString.readString());
        assertFalse(shortString.isCorrect());
    }
}
