/*
 * Runs CommunicationHandler over a scripted UART. It checks that a failed exchange is retried
 * once, how each status is handled, and which byte layout is used for each protocol version.
 * Protocol-version tests first query the version on the same handler, because that reply decides
 * which settings commands and layouts follow. lastFrame cuts the newest frame out of everything
 * written so far.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Model.DeviceInfoModel;
import com.dalvomex.wisablueflushapp.Model.LoginModel;
import com.dalvomex.wisablueflushapp.Model.SettingsModel;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

/** CommunicationHandler: retries, status handling and the byte layouts per protocol. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationHandlerTest {
    private final ScriptedUart uart = new ScriptedUart();
    private CommunicationHandler handler;

    @Before
    public void setUp() throws Exception {
        Phone.freshProcess();
        handler = CommunicationHandler.getInstance();
        BlueFlush.getInstance().setUartService(uart);
    }

    @After
    public void tearDown() {
        BlueFlush.getInstance().setUartService(null);
    }

    /**
     * The newest frame is the last length bytes of all writes joined together.
     */
    private byte[] lastFrame(int length) {
        byte[] sent = uart.sent();
        return Arrays.copyOfRange(sent, sent.length - length, sent.length);
    }

    @Test
    public void loginRetriesOnceOnAFailedExchangeAndReadsTheWrongPinAnswer() {
        // 1 + 8 PIN bytes + 2 CRC = 11. The first reply fails its CRC and is retried; the second,
        // 1, 2, 0x2C, 0x01, reads as a wrong PIN with 2 attempts left and a lockout of 0x2C +
        // 0x01·256 = 300.
        uart.frame(11).answer(true, 0, 3, 0, 0).answer(false, 1, 2, 0x2C, 0x01);
        LoginModel model = handler.attemptLogin("1234....".getBytes());
        assertFalse(model.passCorrect);
        assertEquals(2, model.attemptsLeft);
        assertEquals(300, model.lockoutTimer);
        // Two writes: one for the first attempt, one for its single retry.
        assertEquals(2, uart.writes.size());
        uart.answer(true, 0, 3, 0, 0).answer(true, 0, 3, 0, 0);
        // Two failed exchanges in a row exhaust the retry, and the login result is null.
        assertNull(handler.attemptLogin("1234....".getBytes()));
        uart.answer(false, 0, 3, 0, 0);
        assertTrue(handler.attemptLogin("1234....".getBytes()).passCorrect);
    }

    @Test
    public void aNewPinIsSentAsEightBytesAndTheActiveFlag() {
        // 1 + 8 PIN bytes + 1 active flag + 2 CRC = 12. The flag true is sent as 1.
        uart.frame(12).answer(false, 0);
        assertTrue(handler.setPassword("1357....", true));
        assertArrayEquals(new byte[]{2, '1', '3', '5', '7', '.', '.', '.', '.', 1}, Arrays.copyOf(uart.sent(), 10));
        // One status-8 answer is queued for each attempt, and the result is false.
        uart.answer(false, 8).answer(false, 8);
        assertFalse(handler.setPassword("00000000", false));
    }

    @Test
    public void protocolOneReadsAndWritesTheFirstSettingsLayout() {
        // The version reply 0, 1, 0 sets protocol 1.
        uart.frame(4).answer(false, 0, 1, 0);
        handler.sendGetProtocolVersion();
        // After the status byte come R, G, B, then a byte, 7 hygiene days, walk-away off, vacation
        // 0x012C = 300, battery mode 2, three bytes, and reservoirs 0x0BB8 = 3000 and 0x1770 =
        // 6000.
        uart.answer(false, 0, 10, 20, 30, 1, 7, 0, 0x2C, 0x01, 2, 1, 0, 0, 0xB8, 0x0B, 0x70, 0x17);
        SettingsModel settings = handler.getSettings();
        assertEquals(0x03, lastFrame(4)[0]);
        assertEquals(30, settings.colorBlue);
        assertEquals(7, settings.hygFlushTimeoutDays);
        assertFalse(settings.walkAwayFlushActive);
        assertEquals(300, settings.vacationTimeout);
        assertEquals(2, settings.operationModeBattery);
        assertEquals(3000, settings.reservoirSmall);
        assertEquals(6000, settings.reservoirBig);
        assertNull(settings.selectedGesture);

        // 1 + 16 + 2 = 19. The write order differs from the read order: battery mode and the two
        // bytes after it come first, then the colours.
        uart.frame(19).answer(false, 0);
        assertEquals(0, handler.sendSettings(settings));
        assertArrayEquals(new byte[]{4, 2, 1, 0, 10, 20, 30, 0, 1, 7, 0, 0x2C, 0x01, (byte) 0xB8, 0x0B, 0x70, 0x17}, Arrays.copyOf(lastFrame(19), 17));
        uart.answer(false, 8).answer(false, 8);
        // A non-zero status from both attempts is returned as the result.
        assertEquals(8, handler.sendSettings(settings));
    }

    @Test
    public void withoutAProtocolVersionTheFirstSettingsLayoutIsUsed() {
        // A fresh handler that has not queried the version still uses the protocol 1 commands,
        // 0x03 and 0x04.
        uart.frame(4).answer(false, 0, 10, 20, 30, 1, 7, 0, 0x2C, 0x01, 2, 1, 0, 0, 0xB8, 0x0B, 0x70, 0x17);
        SettingsModel settings = handler.getSettings();
        assertEquals(0x03, lastFrame(4)[0]);
        assertEquals(30, settings.colorBlue);
        uart.frame(19).answer(false, 0);
        assertEquals(0, handler.sendSettings(settings));
        assertEquals(0x04, lastFrame(19)[0]);
    }

    @Test
    public void protocolTwoAndUpReadAndWriteTheGesture() {
        // Version 3 selects the second layout: read with 0x1E, write with 0x1F.
        uart.frame(4).answer(false, 0, 3, 0);
        handler.sendGetProtocolVersion();
        int[] v2 = new int[22];
        // After the status byte, the gesture sits at index 17 of the 22-byte reply, and at index
        // 17 after the command byte in the 24-byte frame.
        v2[17] = 1;
        uart.answer(false, v2);
        SettingsModel settings = handler.getSettings();
        assertEquals(0x1E, lastFrame(4)[0]);
        assertEquals(Integer.valueOf(1), settings.selectedGesture);
        uart.frame(24).answer(false, 0);
        handler.sendSettings(settings);
        byte[] frame = lastFrame(24);
        assertEquals(0x1F, frame[0]);
        assertEquals(1, frame[17]);
    }

    @Test
    public void deviceInfoChannelAndDebugValues() {
        // Product 0x0C81 = 3201 and serial 0x10E1 = 4321 are read low byte first. The last byte,
        // 0x05, has bits 0 and 2 set and yields PIN and sensor active, PIN reset and debug off.
        uart.frame(4).answer(false, 0, 1, 2, 5, 0, 0x81, 0x0C, 0xE1, 0x10, 0, 0, 26, 12, 0x05);
        DeviceInfoModel info = handler.getDeviceInfo();
        assertEquals(3201, info.productNumber);
        assertEquals(4321, info.serialNumber);
        assertTrue(info.pinActive);
        assertFalse(info.pinResetActive);
        assertTrue(info.ipeeSensorActive);
        assertFalse(info.ahfDebugActive);

        uart.frame(7).answer(false, 0);
        handler.setChannelId(0x01020304);
        // The channel id goes out as four bytes, low byte first, after command 0x15.
        assertArrayEquals(new byte[]{0x15, 4, 3, 2, 1}, Arrays.copyOf(lastFrame(7), 5));
        // 0x34, 0x12, 0, 0 read low byte first give 0x1234.
        uart.frame(4).answer(false, 0, 0x34, 0x12, 0, 0, 1, 1, 2, 5, 0);
        assertEquals(0x1234, handler.getChannelData().channelId);

        // A status of 3 from both attempts makes getDebugValuesModel throw an Error whose message
        // is that status.
        uart.answer(false, 3, 0, 0, 0, 0, 0, 0, 0, 0).answer(false, 3, 0, 0, 0, 0, 0, 0, 0, 0);
        try {
            handler.getDebugValuesModel();
            fail();
        } catch (Error e) {
            assertEquals("3", e.getMessage());
        }
    }
}
