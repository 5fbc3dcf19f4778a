/*
 * Runs BlueFlush over a scripted UART and checks both the bytes it writes and the values it
 * returns. frame(n) gives the length of the frame a test expects to be written. answer(crcError,
 * bytes...) queues the device's reply, and true marks that reply as having a bad CRC. writes holds
 * each separate write and sent() joins them.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

/** BlueFlush framing, CRC, chunking, timeout and reply errors. */
@RunWith(RobolectricTestRunner.class)
public class BlueFlushTest {
    private final ScriptedUart uart = new ScriptedUart();
    private BlueFlush blueFlush;

    @Before
    public void setUp() throws Exception {
        Phone.freshProcess();
        blueFlush = BlueFlush.getInstance();
        blueFlush.setUartService(uart);
    }

    @After
    public void tearDown() {
        // Unhooking the UART keeps the shared BlueFlush instance from reading this script later.
        blueFlush.setUartService(null);
    }

    @Test
    public void aFrameIsTheCommandTheParametersAndTheirCrcLowByteFirst() {
        // 1 command byte + 9 parameters + 2 CRC bytes = 12. The CRC covers only the parameters,
        // stored low byte first.
        uart.frame(12).answer(false, 0);
        byte[] answer = blueFlush.sendSetLoginCommand("123456789".getBytes());
        // CRC-16 with polynomial 0x1021 and start 0x1D0F gives 0xE5CC for "123456789".
        assertArrayEquals(new byte[]{2, '1', '2', '3', '4', '5', '6', '7', '8', '9', (byte) 0xCC, (byte) 0xE5}, uart.sent());
        // The result starts with the status byte; a one-byte answer comes back as a 3-byte array.
        assertEquals(0, answer[0]);
        assertEquals(3, answer.length);
    }

    @Test
    public void aCommandWithoutParametersRepeatsItsNumberAndLongFramesGoInChunksOf20() {
        uart.frame(4).answer(false, 0, 3, 0);
        assertEquals(3, blueFlush.sendGetProtocolVersion()[1]);
        // A command with no parameters sends its number, 0x14, twice before the CRC.
        assertArrayEquals(new byte[]{0x14, 0x14}, Arrays.copyOf(uart.sent(), 2));
        uart.writes.clear();
        uart.frame(24).answer(false, 0);
        // 1 + 21 + 2 = 24 bytes, sent as one 20-byte write and then one 4-byte write.
        blueFlush.sendSettingsSetCommandV2(new byte[21]);
        assertEquals(2, uart.writes.size());
        assertEquals(20, uart.writes.get(0).length);
        assertEquals(4, uart.writes.get(1).length);
        assertEquals(0x1F, uart.writes.get(0)[0]);
    }

    @Test
    public void errorsOfTheAnswer() {
        uart.frame(4).answer(true, 0, 3, 0);
        assertEquals(BlueFlush.COMM_ANSWER_REC_CRC_ERROR, blueFlush.sendGetProtocolVersion()[0]);
        // With no answer scripted, the exchange times out; with no UART at all, the same timeout
        // code comes back.
        uart.frame(4);
        assertEquals(BlueFlush.COMM_ANSWER_TIMEOUT, blueFlush.sendGetProtocolVersion()[0]);
        blueFlush.setUartService(null);
        assertEquals(BlueFlush.COMM_ANSWER_TIMEOUT, blueFlush.sendGetProtocolVersion()[0]);
    }

    @Test
    public void aFirmwarePageIs259BytesIn13WritesAndReturnsTheStatus() {
        byte[] page = new byte[256];
        for (int i = 0; i < page.length; i++) {
            page[i] = (byte) i;
        }
        uart.frame(259).answer(false, 0);
        assertEquals(0, blueFlush.sendFirmwareDataCommand(page));
        // 1 + 256 + 2 = 259 bytes need ceil(259 / 20) = 13 writes: twelve of 20 bytes and one of
        // 19.
        assertEquals(13, uart.writes.size());
        byte[] sent = uart.sent();
        assertEquals(6, sent[0]);
        assertArrayEquals(page, Arrays.copyOfRange(sent, 1, 257));
        // The CRC covers the 256 page bytes but not the command byte 6.
        int crc = ScriptedUart.crc16(page, 0, 256);
        assertEquals((byte) crc, sent[257]);
        assertEquals((byte) (crc >> 8), sent[258]);
        uart.writes.clear();
        uart.frame(259).answer(true, 0);
        assertEquals(BlueFlush.COMM_ANSWER_REC_CRC_ERROR, blueFlush.sendFirmwareDataCommand(page));
        // A non-zero status from the device is returned unchanged.
        uart.frame(259).answer(false, BlueFlush.COMM_ANSWER_FIRM_UPDATE_NOT_STARTED);
        assertEquals(BlueFlush.COMM_ANSWER_FIRM_UPDATE_NOT_STARTED, blueFlush.sendFirmwareDataCommand(page));
    }
}
