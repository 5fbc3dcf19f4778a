/*
 * Replaces the UART transport with an in-memory device for protocol tests. Each write is recorded.
 * When a whole frame has been written, the next queued answer moves into a receive buffer that the
 * code under test reads byte by byte. Set frame and queue answers before the writes they reply to.
 * Answers are consumed in the order they were queued.
 */
package com.dalvomex.wisablueflushapp;

import com.dalvomex.wisablueflushapp.Communication.UartService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/** A UartService whose device answers each whole frame with the next scripted answer. */
class ScriptedUart extends UartService {
    /**
     * A copy of each write, so later changes to the caller's array don't alter the record that
     * sent() joins.
     */
    final List<byte[]> writes = new ArrayList<>();
    /**
     * Answers waiting for their frame, oldest first.
     */
    final Deque<byte[]> answers = new ArrayDeque<>();
    /**
     * Bytes delivered but not yet read, and emptied by flushReceiveBuffer.
     */
    private final Deque<Byte> buffer = new ArrayDeque<>();
    /**
     * Starts at 0, so until frame is called any single write releases an answer.
     */
    private int frameLength;
    private int written;

    /** Queues an answer: status and payload followed by their CRC, or corrupted when badCrc. */
    ScriptedUart answer(boolean badCrc, int... bytes) {
        // Two extra bytes hold the CRC of the status and payload bytes. For example, answer(false,
        // 0x00, 0x05) gives four bytes: 0x00, 0x05, then the CRC low byte and then the high byte.
        byte[] answer = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++) {
            answer[i] = (byte) bytes[i];
        }
        // badCrc flips only bit 0 of the CRC, so a reader that checks the CRC rejects the answer.
        int crc = crc16(answer, 0, bytes.length) ^ (badCrc ? 1 : 0);
        answer[bytes.length] = (byte) crc;
        answer[bytes.length + 1] = (byte) (crc >> 8);
        answers.add(answer);
        return this;
    }

    /** The next frame is this long; its answer comes once all of it is written. */
    ScriptedUart frame(int length) {
        frameLength = length;
        return this;
    }

    /**
     * Bitwise CRC over length bytes from start, most significant bit first, with polynomial 0x1021
     * and start value 0x1D0F. Each byte is XORed into the top of the register and then shifted out
     * over eight steps.
     */
    static int crc16(byte[] data, int start, int length) {
        int crc = 0x1D0F;
        for (int i = start; i < start + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    @Override
    public boolean writeRXCharacteristic(byte[] value) {
        writes.add(value.clone());
        written += value.length;
        // Written bytes count up across writes. A frame of 10 sent as 6 and then 4 bytes releases
        // its answer on the second write. The count goes back to 0 rather than keeping any
        // surplus, and it keeps growing while no answer is queued.
        if (written >= frameLength && !answers.isEmpty()) {
            written = 0;
            for (byte b : answers.poll()) {
                buffer.add(b);
            }
        }
        return true;
    }

    @Override
    public void flushReceiveBuffer() {
        buffer.clear();
    }

    @Override
    public int getReceiveBufferCnt() {
        return buffer.size();
    }

    @Override
    public byte readReceiveBuffer() {
        // Reading past the delivered bytes throws, as an array read past its end would.
        if (buffer.isEmpty()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return buffer.poll();
    }

    /**
     * Joins every recorded write in order, so a test can compare the whole byte stream that was
     * sent.
     */
    byte[] sent() {
        int length = 0;
        for (byte[] write : writes) {
            length += write.length;
        }
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] write : writes) {
            System.arraycopy(write, 0, all, at, write.length);
            at += write.length;
        }
        return Arrays.copyOf(all, length);
    }
}
