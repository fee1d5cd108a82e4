package com.zentatec.forevermapng.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Utility class for reading little-endian data types from data input streams
 */
public class StreamReader {

    /**
     * Reads a zero-terminated UTF-8 string stored in a field of the given size
     * 
     * @param dataStream the stream to read from
     * @param size the size of the field in bytes
     * @return the read string
     * @throws IOException
     */
    public static String readString(DataInputStream dataStream, int size) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < size; i++) {
            byte b = dataStream.readByte();
            if (b == '\0') {
                // The whole field is always consumed, so the next read starts right after it. With
                // size 8 and the terminator at i = 2, five more bytes are skipped.
                dataStream.skipBytes(size - i - 1);
                break;
            }
            bos.write(b);
        }
        // The bytes are decoded only after all are collected, so multi-byte UTF-8 characters are
        // never split.
        String temp = new String(bos.toByteArray(), "UTF-8");
        bos.close();
        // replace comma-below letters with their cedilla forms
        temp = temp.replace("ț", "ţ");// small case
        temp = temp.replace("Ț", "Ţ");// upper case
        temp = temp.replace("ș", "ş");// small case
        temp = temp.replace("Ș", "Ş");// upper case
        // Interning makes equal strings share one instance.
        return temp.intern();
    }

    /**
     * Reads float from a data input stream
     * 
     * @param dataStream the stream to read from
     * @return the read value
     * @throws IOException
     */
    public static float readFloat(DataInputStream dataStream) throws IOException {
        byte[] tempByte = new byte[4];
        dataStream.readFully(tempByte, 0, 4);
        // DataInputStream's own readers are big-endian, so the bytes go through a ByteBuffer set
        // to little-endian. readFully throws EOFException if fewer bytes remain.
        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Reads int from a data input stream
     * 
     * @param dataStream the stream to read from
     * @return the read value
     * @throws IOException
     */
    public static int readInt(DataInputStream dataStream) throws IOException {
        byte[] tempByte = new byte[4];
        dataStream.readFully(tempByte, 0, 4);
        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Reads double from a data input stream
     * 
     * @param dataStream the stream to read from
     * @return the read value
     * @throws IOException
     */
    public static double readDouble(DataInputStream dataStream) throws IOException {
        byte[] tempByte = new byte[8];
        dataStream.readFully(tempByte, 0, 8);
        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /**
     * Reads a 64-bit integer from a data input stream
     */
    public static long readInt64(DataInputStream dataStream) throws IOException {
        byte[] tempByte = new byte[8];
        dataStream.readFully(tempByte, 0, 8);
        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
}
