/*
 * Static helpers that read little-endian numbers from a byte array at a given offset and convert
 * between byte arrays and hex text. Each reader wraps the caller's array in a ByteBuffer set to
 * little-endian order, so the least significant byte comes first. Only the padded int reader
 * copies bytes.
 */
package com.dalvomex.wisablueflushapp.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BytesConverter {
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static long bytesToLong(byte[] bytes, int start)
    {
        // wrap throws IndexOutOfBoundsException when fewer than 8 bytes remain after start.
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, start, 8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getLong();
    }

    public static short bytesToShort(byte[] bytes, int start)
    {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, start, 2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getShort();
    }

    public static int bytesToInt(byte[] bytes, int start)
    {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, start, 4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getInt();
    }

    public static int bytesToInt(byte[] bytes, int start, int length)
    {
        // One to four bytes are copied into a zeroed four-byte buffer, so the missing high bytes
        // read as zero. For example, bytes 0x34 0x12 with length 2 give 0x1234 = 4660. A length
        // above 4 makes arraycopy throw.
        byte[] newByte= new byte[4];
        Arrays.fill(newByte, (byte) 0x00);
        System.arraycopy(bytes, start, newByte, 0, length);
        ByteBuffer byteBuffer = ByteBuffer.wrap(newByte, 0, 4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getInt();
    }

    public static float bytesToFloat(byte[] bytes, int start)
    {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, start, 4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getFloat();
    }

    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length()/2];
        // The result is sized before the check, so non-hex input returns zeros of length
        // s.length()/2, and an empty string returns an empty array. With an odd length the last
        // character is ignored.
        if(!s.matches("[0-9a-fA-F]+"))
            return data;
        for (int i = 0; i < data.length; i++) {
            // Each pair of characters becomes one byte, high nibble first: "A5" gives 10 << 4 + 5
            // = 165, which becomes -91 when cast to byte.
            data[i] = (byte) ((Character.digit(s.charAt(i*2), 16) << 4)
                    + Character.digit(s.charAt(i*2+1), 16));
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF maps negative bytes to 0..255 so both table indexes stay in range.
            // Byte 0xA5 gives 'A' and '5', which are lowercased to "a5" at the end.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return (new String(hexChars)).toLowerCase();
    }
}
