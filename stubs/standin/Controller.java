/*
 * STAND-IN for the BF32 flush controller, a Bluetooth LE device that can't be had here. It is not
 * a rebuild of its firmware: it keeps its own plain state (the public fields below, with sensible
 * defaults, set by a run or a test) and answers the app's command frames from it, reached only
 * the way the app reaches a real controller: the scan, connectGatt and the Nordic UART
 * characteristics, through Robolectric's BLE shadows.
 *
 * A frame is the command number, its parameters (a known length per command) and a CRC16 (0x1021,
 * start 0x1D0F, low byte first) over the parameters; bytes left in a write after a whole frame are
 * dropped. The answer is a status byte and the payload in the layout CommunicationHandler reads,
 * then the CRC16 over both. A bad frame CRC answers status 2. The answer is notified on TX at once,
 * on the writing thread: the app waits for it on that thread. The PIN lockout and the cleaning mode
 * are timed on the phone's clock (SystemClock), as the app counts down on it.
 *
 * A firmware image starts with a header: the bytes "ALX" and 0, then the version's major, minor,
 * revision and beta numbers in bytes 4 to 7. After an update's end command (0x07) the controller
 * runs the image it received and reports that version; an image without the header leaves the
 * version as it was. The files in stubs/portal carry their listing's fwVersion in it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Controller implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String ADDRESS = "C0:FF:EE:00:00:32";

    /** Parameter length of each command number; commands not listed are not framed. */
    static final Map<Integer, Integer> PARAMETERS = new HashMap<>();
    /** Answer length (status and payload, without CRC) of each command number. */
    static final Map<Integer, Integer> ANSWERS = new HashMap<>();

    static {
        int[][] table = { // command, parameter length, answer length
                {0x01, 8, 4}, {0x02, 9, 1}, {0x03, 1, 17}, {0x04, 16, 1}, {0x05, 1, 1}, {0x06, 256, 1},
                {0x07, 1, 1}, {0x08, 3, 1}, {0x09, 1, 1}, {0x0A, 1, 25}, {0x0B, 1, 8}, {0x0C, 1, 1},
                {0x0D, 1, 14}, {0x0E, 1, 5}, {0x0F, 1, 3}, {0x10, 1, 34}, {0x11, 1, 1}, {0x12, 1, 1},
                {0x14, 1, 3}, {0x15, 4, 1}, {0x16, 1, 10}, {0x17, 8, 1}, {0x18, 1, 9}, {0x19, 1, 40},
                {0x1A, 1, 2}, {0x1B, 1, 2}, {0x1C, 1, 4}, {0x1E, 1, 22}, {0x1F, 21, 1}, {0x20, 5, 1},
                {0x21, 1, 8}};
        for (int[] row : table) {
            PARAMETERS.put(row[0], row[1]);
            ANSWERS.put(row[0], row[2]);
        }
    }

    // Identity, firmware and channel
    public int versionMajor = 1, versionMinor = 2, versionRevision = 5, versionBeta = 0;
    public int productNumber = 3201, serialNumber = 4321, productionYear = 26, productionWeek = 12;
    public int protocolVersion = 3;
    public int channelId = 0;
    public boolean forceUpdate = false;
    public boolean ipeeSensorActive = false, ahfDebugActive = false;

    // PIN: 8 characters as the app pads them, attempts and lockout
    public String pin = "00000000";
    public boolean pinActive = false, pinResetActive = false;
    public int maxAttempts = 3, attemptsLeft = 3, lockoutSeconds = 90;
    public long lockedUntil = 0;

    // Settings (factoryDefaults sets them)
    public int colorRed, colorGreen, colorBlue, colorX;
    public boolean hygFlushActive, walkAwayFlushActive, singleMode;
    public int hygFlushTimeoutDays, vacationTimeout, reservoirSmall, reservoirBig, gesture;
    public int operationModeBattery, operationModeAdapter, operationModeHydrogenerator;
    /** Last colour shown by a preview (0xRRGGBB), -1 before any. */
    public volatile int previewColor = -1;

    // Power: operation situation 0 battery, 1 adapter, 2 hydro generator; voltages in mV
    public int operationSituation = 0, voltageBattery = 5800, voltageAdapter = 0;
    public boolean batteryEmpty = false;

    // Usage counters, sensor, cleaning mode
    public int uptime = 86400, halfFlush = 20, fullFlush = 10, hygienicFlush = 2, automaticFlush = 5, hydroFlush = 1;
    public int leftDistance = 120, rightDistance = 130;
    public int cleaningModeSeconds = 600;
    public long cleaningModeUntil = 0;

    // Auto flush thresholds: range mode (0 small .. 3 custom) and distances in mm
    public int autoFlushRangeMode = 1, personOn = 800, personOff = 1200, lastFarMeasurement = 1500;

    // Debug values and debug info
    public int[] debugValues = {100, 200, 300, 400};
    public int state = 1, intervalTimer = 3000, vacationTimer = 0, recalibrateTimer = 500, farPower = 3;
    public int varFarThreshold = 900, sensorWakeFailures = 0, sensorConfigFailures = 0;

    // IPEE sensor
    public int ipeeForcedHalfFlush = 4, ipeeForcedFullFlush = 3, ipeeClogged = 1, ipeeSlowFlow = 2;
    public int ipeeWalkAwayHalfFlush = 6, ipeeWalkAwayFullFlush = 5, ipeeCounter = 21;
    public int ipeeSensorState = 1, ipeeFullStatus = 0, ipeeLastFlushDuration = 40, ipeeCalFlushDuration = 42;
    public int ipeeAdcCalValue = 128, ipeeCheckAdcValue = 131, ipeeProtocolVersion = 1;
    public int ipeeVersionMajor = 1, ipeeVersionMinor = 4, ipeeVersionRevision = 0, ipeeVersionBeta = 0;
    /** Whether the IPEE sensor answers the commands passed on to it. */
    public boolean ipeeAnswers = true;
    public boolean ipeeCalibrated = false;

    // Firmware update: pages received since the start command, and the image of the last update
    public boolean updating = false;
    public final ByteArrayOutputStream pages = new ByteArrayOutputStream();
    public byte[] firmwareImage = null;

    /** Whether the controller is in range and advertising. */
    public boolean advertising = true;
    /** Commands answered with the given status instead of their work, as a failing controller. */
    public final Map<Integer, Integer> refuse = Collections.synchronizedMap(new HashMap<>());
    /** Commands not answered at all. */
    public final List<Integer> silent = Collections.synchronizedList(new ArrayList<>());
    /** Command numbers of every frame received, in order. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<>());

    public final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic tx;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    public Controller(BluetoothAdapter adapter, String name) {
        factoryDefaults();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** The settings a factory reset (cmd 0x09) goes back to. */
    public void factoryDefaults() {
        colorRed = 0;
        colorGreen = 0;
        colorBlue = 255;
        colorX = 0;
        hygFlushActive = true;
        hygFlushTimeoutDays = 7;
        walkAwayFlushActive = true;
        vacationTimeout = 96;
        operationModeBattery = 0;
        operationModeAdapter = 2;
        operationModeHydrogenerator = 0;
        singleMode = false;
        reservoirSmall = 3000;
        reservoirBig = 6000;
        gesture = 0;
    }

    /** Advertising: answers every LE scan the phone runs. Returns whether a scan saw it. */
    public boolean advertise(BluetoothAdapter adapter) {
        boolean seen = false;
        for (BluetoothAdapter.LeScanCallback callback : advertising ? new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())
                : new ArrayList<BluetoothAdapter.LeScanCallback>()) {
            callback.onLeScan(device, -55, new byte[0]);
            seen = true;
        }
        return seen;
    }

    /** Drops the radio link, as when the controller goes out of range. */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(ADDRESS);
        }
    }

    /** Called inside connectGatt: offers the UART service and reports the link a moment later. */
    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        appCallback = shadow.getGattCallback();
        final BluetoothGattCallback app = appCallback;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (RX.equals(c.getUuid())) {
                    write(c.getValue().clone());
                }
            }
        });
        frame.reset();
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** One BLE write on RX: frames its bytes and answers each whole frame. */
    synchronized void write(byte[] data) {
        for (byte b : data) {
            frame.write(b);
            byte[] f = frame.toByteArray();
            Integer parameters = PARAMETERS.get(f[0] & 0xFF);
            if (parameters == null) {
                frame.reset(); // not a command: drop the byte
            } else if (f.length == parameters + 3) {
                frame.reset();
                byte[] answer = answer(f);
                if (answer != null) {
                    tx.setValue(answer);
                    appCallback.onCharacteristicChanged(gatt, tx, answer);
                }
                return;
            }
        }
    }

    /** The answer frame to one command frame, or null when the controller stays silent. */
    byte[] answer(byte[] f) {
        int command = f[0] & 0xFF;
        byte[] p = Arrays.copyOfRange(f, 1, f.length - 2);
        received.add(command);
        if (silent.contains(command)) {
            return null;
        }
        ByteBuffer a = ByteBuffer.allocate(ANSWERS.get(command)).order(ByteOrder.LITTLE_ENDIAN);
        int crc = (f[f.length - 2] & 0xFF) | (f[f.length - 1] & 0xFF) << 8;
        Integer refused = refuse.get(command);
        if (crc != crc16(p, p.length)) {
            a.put((byte) 2);
        } else if (refused != null) {
            a.put(refused.byteValue());
        } else {
            a.put((byte) 0);
            work(command, p, a);
        }
        byte[] answer = Arrays.copyOf(a.array(), a.capacity() + 2);
        int answerCrc = crc16(answer, a.capacity());
        answer[a.capacity()] = (byte) answerCrc;
        answer[a.capacity() + 1] = (byte) (answerCrc >> 8);
        return answer;
    }

    /** Does one command on the state and writes its payload after the status byte. */
    private void work(int command, byte[] p, ByteBuffer a) {
        ByteBuffer in = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        long now = SystemClock.elapsedRealtime();
        switch (command) {
            case 0x01: // login
                if (lockedUntil > now) {
                    a.put(0, (byte) 1).put((byte) 0).putShort((short) ((lockedUntil - now + 999) / 1000));
                } else if (new String(p, StandardCharsets.US_ASCII).equals(pin)) {
                    attemptsLeft = maxAttempts;
                    a.put((byte) attemptsLeft).putShort((short) 0);
                } else if (--attemptsLeft > 0) {
                    a.put(0, (byte) 1).put((byte) attemptsLeft).putShort((short) 0);
                } else {
                    attemptsLeft = maxAttempts;
                    lockedUntil = now + lockoutSeconds * 1000L;
                    a.put(0, (byte) 1).put((byte) 0).putShort((short) lockoutSeconds);
                }
                break;
            case 0x02: // set PIN and its active flag
                pin = new String(p, 0, 8, StandardCharsets.US_ASCII);
                pinActive = p[8] != 0;
                pinResetActive = false;
                attemptsLeft = maxAttempts;
                break;
            case 0x03: // settings V1
            case 0x1E: // settings V2
                a.put((byte) colorRed).put((byte) colorGreen).put((byte) colorBlue)
                        .put(flag(hygFlushActive)).put((byte) hygFlushTimeoutDays).put(flag(walkAwayFlushActive))
                        .putShort((short) vacationTimeout).put((byte) operationModeBattery).put((byte) operationModeAdapter)
                        .put((byte) operationModeHydrogenerator).put(flag(singleMode))
                        .putShort((short) reservoirSmall).putShort((short) reservoirBig);
                if (command == 0x1E) {
                    a.put((byte) gesture);
                }
                break;
            case 0x04: // set settings V1
            case 0x1F: // set settings V2
                operationModeBattery = in.get();
                operationModeAdapter = in.get();
                operationModeHydrogenerator = in.get();
                colorRed = in.get() & 0xFF;
                colorGreen = in.get() & 0xFF;
                colorBlue = in.get() & 0xFF;
                colorX = in.get() & 0xFF;
                hygFlushActive = in.get() != 0;
                hygFlushTimeoutDays = in.get() & 0xFF;
                walkAwayFlushActive = in.get() != 0;
                vacationTimeout = in.getShort() & 0xFFFF;
                reservoirSmall = in.getShort() & 0xFFFF;
                reservoirBig = in.getShort() & 0xFFFF;
                if (command == 0x1F) {
                    gesture = in.get() & 0xFF;
                }
                break;
            case 0x05: // firmware update start
                updating = true;
                pages.reset();
                break;
            case 0x06: // one firmware page
                if (updating) {
                    pages.write(p, 0, p.length);
                } else {
                    a.put(0, (byte) 3);
                }
                break;
            case 0x07: // firmware update end
                if (updating) {
                    firmwareImage = pages.toByteArray();
                    updating = false;
                    if (firmwareImage.length >= 8 && new String(firmwareImage, 0, 4, StandardCharsets.US_ASCII).equals("ALX\0")) {
                        versionMajor = firmwareImage[4];
                        versionMinor = firmwareImage[5];
                        versionRevision = firmwareImage[6];
                        versionBeta = firmwareImage[7];
                    }
                } else {
                    a.put(0, (byte) 3);
                }
                break;
            case 0x08: // colour preview
                previewColor = (p[0] & 0xFF) << 16 | (p[1] & 0xFF) << 8 | (p[2] & 0xFF);
                break;
            case 0x09: // factory defaults
                factoryDefaults();
                break;
            case 0x0A: // usage counters
                a.putInt(uptime).putInt(halfFlush).putInt(fullFlush).putInt(hygienicFlush).putInt(automaticFlush).putInt(hydroFlush);
                break;
            case 0x0B: // battery
                int[] modes = {operationModeBattery, operationModeAdapter, operationModeHydrogenerator};
                a.put(flag(batteryEmpty)).put((byte) operationSituation)
                        .put((byte) (operationSituation < 3 ? modes[operationSituation] : 0))
                        .putShort((short) voltageBattery).putShort((short) voltageAdapter);
                break;
            case 0x0C: // servo (1) or hydro generator (3) test
                break;
            case 0x0D: // device info
                a.put((byte) versionMajor).put((byte) versionMinor).put((byte) versionRevision).put((byte) versionBeta)
                        .putShort((short) productNumber).putInt(serialNumber).put((byte) productionYear)
                        .put((byte) productionWeek).put((byte) ((pinActive ? 1 : 0) | (pinResetActive ? 2 : 0)
                                | (ipeeSensorActive ? 4 : 0) | (ahfDebugActive ? 8 : 0)));
                break;
            case 0x0E: // sensor
                a.putShort((short) leftDistance).putShort((short) rightDistance);
                break;
            case 0x0F: // cleaning mode: 0 stop, 1 start, 2 query
                if (p[0] == 1) {
                    cleaningModeUntil = now + cleaningModeSeconds * 1000L;
                } else if (p[0] == 0) {
                    cleaningModeUntil = 0;
                }
                a.putShort((short) Math.max(0, (cleaningModeUntil - now + 999) / 1000));
                break;
            case 0x10: // debug info
                a.put((byte) state).putInt(intervalTimer).put(flag(vacationTimer != 0)).putShort((short) vacationTimer)
                        .putInt(recalibrateTimer).put((byte) farPower).putShort((short) lastFarMeasurement)
                        .putShort((short) leftDistance).putShort((short) rightDistance).putShort((short) varFarThreshold)
                        .putInt(sensorWakeFailures).putInt(sensorConfigFailures)
                        .put((byte) versionMajor).put((byte) versionMinor).put((byte) versionRevision).put((byte) versionBeta);
                break;
            case 0x11: // allow a PIN reset on the next connection
                pinResetActive = true;
                break;
            case 0x12: // user disconnect
                break;
            case 0x14: // protocol version
                a.putShort((short) protocolVersion);
                break;
            case 0x15: // set firmware channel
                channelId = in.getInt();
                break;
            case 0x16: // channel data
                a.putInt(channelId).put(flag(forceUpdate)).put((byte) versionMajor).put((byte) versionMinor)
                        .put((byte) versionRevision).put((byte) versionBeta);
                break;
            case 0x17: // set debug values
                for (int i = 0; i < 4; i++) {
                    debugValues[i] = in.getShort() & 0xFFFF;
                }
                break;
            case 0x18: // debug values
                for (int value : debugValues) {
                    a.putShort((short) value);
                }
                break;
            case 0x19: // IPEE info
                if (!ipeeSensorActive || !ipeeAnswers) {
                    a.put(0, (byte) 1);
                    break;
                }
                a.putInt(ipeeForcedHalfFlush).putInt(ipeeForcedFullFlush).putInt(ipeeClogged).putInt(ipeeSlowFlow)
                        .putInt(ipeeWalkAwayHalfFlush).putInt(ipeeWalkAwayFullFlush).putInt(ipeeCounter)
                        .put((byte) ipeeSensorState).put((byte) ipeeFullStatus).put((byte) ipeeLastFlushDuration)
                        .put((byte) ipeeCalFlushDuration).put((byte) ipeeAdcCalValue).put((byte) ipeeCheckAdcValue)
                        .put((byte) ipeeProtocolVersion).put((byte) ipeeVersionBeta).put((byte) ipeeVersionRevision)
                        .put((byte) ipeeVersionMinor).put((byte) ipeeVersionMajor);
                break;
            case 0x1A: // IPEE update info: passed on when an IPEE answers
            case 0x1C: // IPEE factory reset
                a.put(flag(ipeeSensorActive && ipeeAnswers));
                break;
            case 0x1B: // IPEE calibration
                ipeeCalibrated |= ipeeSensorActive && ipeeAnswers;
                a.put(flag(ipeeSensorActive && ipeeAnswers));
                break;
            case 0x20: // set auto flush thresholds; 8 refuses an invalid configuration
                int mode = in.get();
                int on = in.getShort() & 0xFFFF;
                int off = in.getShort() & 0xFFFF;
                if (mode < 0 || mode > 3 || on == 0 || off == 0 || on >= off) {
                    a.put(0, (byte) 8);
                } else {
                    autoFlushRangeMode = mode;
                    personOn = on;
                    personOff = off;
                }
                break;
            case 0x21: // auto flush thresholds
                a.put((byte) autoFlushRangeMode).putShort((short) personOn).putShort((short) personOff)
                        .putShort((short) lastFarMeasurement);
                break;
        }
    }

    private static byte flag(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    /** CRC16, polynomial 0x1021, start 0x1D0F, most significant bit first. */
    static int crc16(byte[] data, int length) {
        int crc = 0x1D0F;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
