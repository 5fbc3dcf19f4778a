/*
 * Turns each device command into a typed result by calling the BlueFlush singleton, checking the
 * status byte at index 0 of the reply, and decoding the remaining bytes at fixed offsets into
 * model objects. Setters go the other way, packing model fields into byte buffers with multi-byte
 * values sent low byte first. Most commands are sent up to NUMBER_OF_RETRIES times and stop at the
 * first reply whose status is 0. When every attempt fails, getters return null (one throws
 * instead), boolean setters return false and int setters return the last status byte. A single
 * shared instance keeps the protocol version learned from sendGetProtocolVersion, which picks the
 * V1 or V2 settings layout, so that call should come before getSettings or sendSettings.
 */
package com.dalvomex.wisablueflushapp.Communication;

import android.util.Log;

import com.dalvomex.wisablueflushapp.Model.AutoFlushThresholdsModel;
import com.dalvomex.wisablueflushapp.Model.BatteryModel;
import com.dalvomex.wisablueflushapp.Model.ChannelDataModel;
import com.dalvomex.wisablueflushapp.Model.CleaningModeModel;
import com.dalvomex.wisablueflushapp.Model.DebugInfoModel;
import com.dalvomex.wisablueflushapp.Model.DebugValuesModel;
import com.dalvomex.wisablueflushapp.Model.DeviceInfoModel;
import com.dalvomex.wisablueflushapp.Model.IpeeCalibrationModel;
import com.dalvomex.wisablueflushapp.Model.IpeeInfoModel;
import com.dalvomex.wisablueflushapp.Model.IpeeUpdateInfoModel;
import com.dalvomex.wisablueflushapp.Model.LoginModel;
import com.dalvomex.wisablueflushapp.Model.ProtocolVersionModel;
import com.dalvomex.wisablueflushapp.Model.SensorModel;
import com.dalvomex.wisablueflushapp.Model.SettingsModel;
import com.dalvomex.wisablueflushapp.Model.UsageModel;

import java.util.Arrays;

import static com.dalvomex.wisablueflushapp.util.BytesConverter.bytesToInt;
import static com.dalvomex.wisablueflushapp.util.BytesConverter.bytesToShort;

/**
 * Class wraps communication commands with checking of errors and with resending functionality.
 */
public class CommunicationHandler {
    private static final String TAG = CommunicationHandler.class.getSimpleName();

    /**
     * Values the device reports through sendGetProtocolVersion. Only 1 and the threshold 2 are
     * compared against, so version 3 and any higher value follow the version 2 settings layout.
     */
    public static final int PROTOCOL_VERSION_1 = 1;
    public static final int PROTOCOL_VERSION_2 = 2;
    public static final int PROTOCOL_VERSION_3 = 3;

    /**
     * Total number of sends per command, not extra sends after the first: with 2, a command is
     * sent at most twice before the method gives up.
     */
    private static final int NUMBER_OF_RETRIES = 2;
    /**
     * Created lazily by getInstance and then shared by all callers, so the protocolVersion stored
     * on it is seen by every later settings call.
     */
    private static CommunicationHandler instance = null;
    /**
     * Null until sendGetProtocolVersion gets a successful reply; a later failed query leaves the
     * last stored value in place.
     */
    private Integer protocolVersion = null;

    private CommunicationHandler() {

    }

    public static CommunicationHandler getInstance() {
        if (instance == null) {
            instance = new CommunicationHandler();
        }
        return instance;
    }

    /**
     * Both status 0 and the PIN error status end the loop and yield a model, since a wrong PIN is
     * still a valid answer carrying attempts left and lockout time. Any other status is retried,
     * and null means neither attempt produced one of those two answers.
     */
    public LoginModel attemptLogin(byte[] password) {
        byte[] response;

        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendLoginCommand(password);

            if (response[0] == 0 || response[0] == BlueFlush.COMM_ANSWER_PIN_ERROR) {
                LoginModel model = new LoginModel();
                // passCorrect is true only for status 0; the PIN error status gives false.
                model.passCorrect = response[0] != BlueFlush.COMM_ANSWER_PIN_ERROR;
                model.attemptsLeft = response[1];
                // The lockout timer comes from the two-byte field at offsets 2 and 3, after the
                // attempts-left byte at offset 1.
                model.lockoutTimer = bytesToInt(response, 2, 2);

                return model;
            }
        }
        return null;
    }

    /**
     * Returns true at the first zero status and false once both sends have failed.
     */
    public boolean enablePinReset() {
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().pinResetActivate();
            if (response[0] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same two-try pattern as enablePinReset; false means the device never acknowledged the
     * disconnect.
     */
    public boolean sendUserDisconnect() {
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendDisconnect();
            if (response[0] == 0) {
                return true;
            }
        }

        return false;
    }

    public boolean setPassword(String password, boolean active) {
        byte[] response;
        // The request is 9 bytes. Bytes 0 to 7 take the first eight password bytes and are
        // zero-padded when the password is shorter, so a four-character ASCII password leaves
        // bytes 4 to 7 as zero; anything past the ninth byte is dropped by copyOf.
        byte[] passwordRequest = Arrays.copyOf(password.getBytes(), 9);// zero initialized works nicely because of nul byte at end
        // Byte 8 always ends up as the flag, 1 when active is true and 0 otherwise, whatever
        // copyOf placed there.
        passwordRequest[8] = (byte) (active ? 1 : 0);

        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendSetLoginCommand(passwordRequest);
            if (response[0] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sent once with no retry; true only for status 0.
     */
    public boolean previewColorCode(int color) {
        byte[] response;
        response = BlueFlush.getInstance().sendColorCommand(color);
        return response[0] == 0;
    }

    /**
     * The mode is narrowed to one byte, so only its low eight bits reach the device. On success
     * the two-byte field at offsets 1 and 2 becomes remainingTime.
     */
    public CleaningModeModel sendCleaningModeCommand(int mode) {
        byte[] modeRequest = new byte[1];
        modeRequest[0] = (byte) mode;
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendCleaningModeCommand(modeRequest);
            if (response[0] == 0) {
                CleaningModeModel model = new CleaningModeModel();
                model.remainingTime = bytesToInt(response, 1, 2);
                return model;
            }
        }

        return null;
    }

    public boolean setServoDirection(int direction) {
        byte[] directionRequest = new byte[1];
        // Masking keeps the low eight bits, so for example 257 is sent as 1.
        directionRequest[0] = (byte) (direction & 0xFF);
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendServoCommand(directionRequest);
            Log.d("Servo dir" + i, "CommHandler");
            if (response[0] == 0) {
                return true;
            }
        }
        return false;
    }

    public BatteryModel getBatteryInfo() {
        byte[] response;
        // The model is allocated before the loop but filled only on success; a failed run returns
        // null, not this empty model.
        BatteryModel model = new BatteryModel();

        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendBatteryPowerGetCommand();
            if (response[0] == 0) {
                model.batteryEmpty = response[1] != 0;
                // Masking with 0xFF turns the signed byte into 0 to 255, so a raw byte of -1
                // becomes 255.
                model.operationSituation = response[2] & 0xFF;
                model.energyMode = response[3] & 0xFF;
                // The battery and adapter voltages are two-byte fields at offsets 4 and 6.
                model.voltageBattery = bytesToInt(response, 4, 2);
                model.voltageAdapter = bytesToInt(response, 6, 2);
                return model;
            }
        }

        return null;
    }

    public DeviceInfoModel getDeviceInfo() {
        byte[] response;
        DeviceInfoModel model = new DeviceInfoModel();
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendInfoGetCommand();
            if (response[0] == 0) {
                model.versionMajor = response[1] & 0xFF;
                model.versionMinor = response[2] & 0xFF;
                model.versionRevision = response[3] & 0xFF;
                model.versionBeta = response[4] & 0xFF;
                model.productNumber = bytesToInt(response, 5, 2);
                // The serial number uses the two-argument bytesToInt at offset 7, and the next
                // field starts at 11, so it spans four bytes.
                model.serialNumber = bytesToInt(response, 7);
                model.productionYear = response[11] & 0xFF;
                model.productionWeek = response[12] & 0xFF;
                // Byte 13 is a bit field: bit 0 is PIN active, bit 1 PIN reset, bit 2 the ipee
                // sensor and bit 3 the debug flag. For example, 0x05 sets only pinActive and
                // ipeeSensorActive.
                model.pinActive = (response[13] & 0x01) != 0;
                model.pinResetActive = (response[13] & 0x02) != 0;
                model.ipeeSensorActive = (response[13] & 0x04) != 0;
                model.ahfDebugActive = (response[13] & 0x08) != 0;
                return model;
            }
        }
        return null;
    }

    public SettingsModel getSettings() {
        // The protocol version is only set by sendGetProtocolVersion, so that call has to succeed
        // first for this branch to pick the right layout; until then the V1 layout is used.
        if (protocolVersion == null || protocolVersion == PROTOCOL_VERSION_1) {
            return getSettingsV1();
        } else if (protocolVersion >= PROTOCOL_VERSION_2) {
            // Any stored version of 2 or more, including 3, reads the V2 layout.
            return getSettingsV2();
        } else {
            // Reached only for stored values below 1, such as 0, which fall back to the V1 layout.
            return getSettingsV1();
        }
    }

    /**
     * Reply layout: status, three colour bytes, hygienic flush flag and days, walk-away flag, a
     * two-byte vacation timeout at 7, three one-byte operation modes at 9 to 11, the single mode
     * flag at 12, and two-byte small and big reservoir values at 13 and 15. It can be called
     * directly, which bypasses the stored protocol version.
     */
    public SettingsModel getSettingsV1() {
        byte[] response;
        SettingsModel model = new SettingsModel();
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendSettingsGetCommandV1();
            if (response[0] == 0) {
                model.colorRed = response[1] & 0xFF;
                model.colorGreen = response[2] & 0xFF;
                model.colorBlue = response[3] & 0xFF;
                model.hygFlushActive = response[4] != 0;
                model.hygFlushTimeoutDays = response[5] & 0xFF;
                model.walkAwayFlushActive = response[6] != 0;
                model.vacationTimeout = bytesToInt(response, 7, 2);
                model.operationModeBattery = bytesToInt(response, 9, 1);
                model.operationModeAdapter = bytesToInt(response, 10, 1);
                model.operationModeHydrogenerator = bytesToInt(response, 11, 1);
                model.singleMode = response[12] != 0;
                model.reservoirSmall = bytesToInt(response, 13, 2);
                model.reservoirBig = bytesToInt(response, 15, 2);
                return model;
            }
        }
        return null;
    }

    /**
     * Uses the same offsets as V1 for bytes 0 to 16, plus the selected gesture at byte 17, so the
     * reply must be at least 18 bytes long.
     */
    public SettingsModel getSettingsV2() {
        byte[] response;
        SettingsModel model = new SettingsModel();
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendSettingsGetCommandV2();
            if (response[0] == 0) {
                model.colorRed = response[1] & 0xFF;
                model.colorGreen = response[2] & 0xFF;
                model.colorBlue = response[3] & 0xFF;
                model.hygFlushActive = response[4] != 0;
                model.hygFlushTimeoutDays = response[5] & 0xFF;
                model.walkAwayFlushActive = response[6] != 0;
                model.vacationTimeout = bytesToInt(response, 7, 2);
                model.operationModeBattery = bytesToInt(response, 9, 1);
                model.operationModeAdapter = bytesToInt(response, 10, 1);
                model.operationModeHydrogenerator = bytesToInt(response, 11, 1);
                model.singleMode = response[12] != 0;
                model.reservoirSmall = bytesToInt(response, 13, 2);
                model.reservoirBig = bytesToInt(response, 15, 2);
                Log.d(TAG, "Received Gesture: " + response[17]);
                model.selectedGesture = response[17] & 0xFF;
                return model;
            }
        }
        return null;
    }

    /**
     * Dispatch mirrors getSettings. Returns the device status byte, where 0 means the settings
     * were stored.
     */
    public int sendSettings(SettingsModel model) {
        if (protocolVersion == null || protocolVersion == PROTOCOL_VERSION_1) {
            return sendSettingsV1(model);
        } else if (protocolVersion >= PROTOCOL_VERSION_2) {
            return sendSettingsV2(model);
        } else {
            return sendSettingsV1(model);
        }
    }

    /**
     * A 16-byte request whose order differs from the V1 reply: the operation modes come first,
     * then the three colours and colorX, and singleMode is not sent. Two-byte values go low byte
     * first, so a vacationTimeout of 300 is sent as 44 then 1.
     */
    public int sendSettingsV1(SettingsModel model) {
        byte[] response;
        byte result = 0;
        byte[] dataBufferV1 = {(byte) (model.operationModeBattery & 0xFF),
                (byte) (model.operationModeAdapter & 0xFF),
                (byte) (model.operationModeHydrogenerator & 0xFF),
                (byte) model.colorRed,
                (byte) model.colorGreen,
                (byte) model.colorBlue,
                (byte) model.colorX,

                (byte) (model.hygFlushActive ? 1 : 0),
                (byte) (model.hygFlushTimeoutDays & 0xFF),

                (byte) (model.walkAwayFlushActive ? 1 : 0),
                (byte) (model.vacationTimeout & 0xFF),
                (byte) ((model.vacationTimeout >> 8) & 0xFF),
                (byte) (model.reservoirSmall & 0xFF),
                (byte) ((model.reservoirSmall >> 8) & 0xFF),
                (byte) (model.reservoirBig & 0xFF),
                (byte) ((model.reservoirBig >> 8) & 0xFF),
        };

        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendSettingsSetCommandV1(dataBufferV1);
            // result keeps the latest status, so a failing run reports the second attempt's code.
            // Because the status is a signed byte, codes of 128 and above come back as negative
            // ints.
            result = response[0];
            if (response[0] == 0) {
                return response[0];
            }
        }

        return result;
    }

    public int sendSettingsV2(SettingsModel model) {
        byte[] response;
        byte result = 0;

        // 21 bytes in total: the same 16 bytes as V1 at indexes 0 to 15, then five placeholder
        // bytes at 16 to 20.
        byte[] dataBufferV2 = {(byte) (model.operationModeBattery & 0xFF),
                (byte) (model.operationModeAdapter & 0xFF),
                (byte) (model.operationModeHydrogenerator & 0xFF),
                (byte) model.colorRed,
                (byte) model.colorGreen,
                (byte) model.colorBlue,
                (byte) model.colorX,

                (byte) (model.hygFlushActive ? 1 : 0),
                (byte) (model.hygFlushTimeoutDays & 0xFF),

                (byte) (model.walkAwayFlushActive ? 1 : 0),
                (byte) (model.vacationTimeout & 0xFF),
                (byte) ((model.vacationTimeout >> 8) & 0xFF),
                (byte) (model.reservoirSmall & 0xFF),
                (byte) ((model.reservoirSmall >> 8) & 0xFF),
                (byte) (model.reservoirBig & 0xFF),
                (byte) ((model.reservoirBig >> 8) & 0xFF),

                // gesture and reserved bytes, filled below
                0, 0, 0, 0, 0,
        };
        Log.d(TAG, "Set gesture to: " + model.selectedGesture);
        // Only the low eight bits of selectedGesture are sent, at index 16, and indexes 17 to 20
        // stay zero.
        dataBufferV2[16] = (byte) (model.selectedGesture & 0xFF);
        dataBufferV2[17] = 0;
        dataBufferV2[18] = 0;
        dataBufferV2[19] = 0;
        dataBufferV2[20] = 0;

        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendSettingsSetCommandV2(dataBufferV2);
            result = response[0];
            if (response[0] == 0) {
                Log.d(TAG, "SETTINGS STORED");
                return response[0];
            }
        }

        return result;
    }

    /**
     * Six counters, each read with the two-argument bytesToInt at offsets 1, 5, 9, 13, 17 and 21,
     * four bytes apart, so the reply needs at least 25 bytes.
     */
    public UsageModel getUsage() {
        byte[] response;
        UsageModel model = new UsageModel();

        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendUsageGetCommand();
            if (response[0] == 0) {
                model.uptime = bytesToInt(response, 1);
                model.halfFlush = bytesToInt(response, 5);
                model.fullFlush = bytesToInt(response, 9);
                model.hygienicFlush = bytesToInt(response, 13);
                model.automaticFlush = bytesToInt(response, 17);
                model.hydroFlush = bytesToInt(response, 21);
                return model;
            }
        }
        return null;
    }

    /**
     * Field widths vary. The state, far power and version bytes are copied as signed bytes without
     * the 0xFF mask used elsewhere. The interval timer, recalibrate timer and both failure
     * counters at 2, 9, 22 and 26 are four-byte spans, while the vacation timer, measurements and
     * threshold are two-byte fields.
     */
    public DebugInfoModel getDebugInfo() {
        byte[] response;
        DebugInfoModel model = new DebugInfoModel();
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendDebugInfoGetCommand();
            if (response[0] == 0) {
                model.state = response[1];
                model.intervalTimer = bytesToInt(response, 2);
                model.vacationModeActive = response[6] != 0;
                model.vacationTimer = bytesToInt(response, 7, 2);
                model.recalibrateTimer = bytesToInt(response, 9);
                model.farPower = response[13];
                model.lastFarMeasurement = bytesToInt(response, 14, 2);
                model.lastCloseLeftMeasurement = bytesToInt(response, 16, 2);
                model.lastCloseRightMeasurement = bytesToInt(response, 18, 2);
                model.varFarThreshold = bytesToInt(response, 20, 2);
                model.sensorWakeFailures = bytesToInt(response, 22);
                model.sensorConfigFailures = bytesToInt(response, 26);
                model.versionMajor = response[30];
                model.versionMinor = response[31];
                model.versionRevision = response[32];
                model.versionBeta = response[33];
                return model;
            }
        }
        return null;
    }

    /**
     * Unlike the other getters, failure throws an Error whose message is the last status byte, so
     * callers must catch it rather than test for null.
     */
    public DebugValuesModel getDebugValuesModel() {
        byte[] response = new byte[1];
        // The preset status 5 is replaced on the first pass because the loop always runs at least
        // once; it would only surface if NUMBER_OF_RETRIES were 0.
        response[0] = 5;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().getDebugValues();
            if (response[0] == 0) {
                DebugValuesModel model = new DebugValuesModel();
                // Four two-byte fields at offsets 1, 3, 5 and 7.
                model.a = bytesToInt(response, 1, 2);
                model.b = bytesToInt(response, 3, 2);
                model.c = bytesToInt(response, 5, 2);
                model.d = bytesToInt(response, 7, 2);
                return model;
            }
        }
        // All retries failed
        throw new Error(String.valueOf(response[0]));
    }

    public int sendDebugValues(DebugValuesModel model) {
        byte[] response;
        byte result = 0;
        // Packs the same four values into eight bytes, each low byte first, matching the offsets
        // getDebugValuesModel reads; any bits above the lowest sixteen are dropped.
        byte[] dataBuffer = {(byte) (model.a & 0xFF),
                (byte) ((model.a >> 8) & 0xFF),
                (byte) (model.b & 0xFF),
                (byte) ((model.b >> 8) & 0xFF),
                (byte) (model.c & 0xFF),
                (byte) ((model.c >> 8) & 0xFF),
                (byte) (model.d & 0xFF),
                (byte) ((model.d >> 8) & 0xFF),
        };

        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().setDebugValues(dataBuffer);
            result = response[0];

            if (response[0] == 0) {
                return response[0];
            }
        }

        return result;
    }

    /**
     * Left and right distances are two-byte fields at offsets 1 and 3. Returns null after two
     * failed attempts.
     */
    public SensorModel getSensorData() {
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendSensorGetCommand();
            if (response[0] == 0) {
                SensorModel model = new SensorModel();
                model.leftDistance = bytesToInt(response, 1, 2);
                model.rightDistance = bytesToInt(response, 3, 2);
                return model;
            }
        }
        return null;
    }

    public Integer getCurrentProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Only a successful reply updates protocolVersion, and that value becomes the dispatch key for
     * getSettings and sendSettings.
     */
    public ProtocolVersionModel sendGetProtocolVersion() {
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendGetProtocolVersion();
            if (response[0] == 0) {
                ProtocolVersionModel model = new ProtocolVersionModel();
                // The version is read as a two-byte field at offset 1 and stored into the Integer
                // field.
                model.protocolVersion = bytesToInt(response, 1, 2);
                this.protocolVersion = model.protocolVersion;
                return model;
            }
        }

        return null;
    }

    public int setChannelId(int id) {
        byte[] response;
        byte result = 0;

        byte[] dataBuffer = new byte[4];

        // Little-endian 32-bit encoding, so id 258 becomes 2, 1, 0, 0.
        dataBuffer[0] = (byte) (id & 0xFF);
        dataBuffer[1] = (byte) ((id >> 8) & 0xFF);
        dataBuffer[2] = (byte) ((id >> 16) & 0xFF);
        dataBuffer[3] = (byte) ((id >> 24) & 0xFF);

        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().setChannelId(dataBuffer);
            result = response[0];

            if (response[0] == 0) {
                return response[0];
            }
        }

        return result;
    }

    public ChannelDataModel getChannelData() {
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().getChannelData();
            if (response[0] == 0) {
                ChannelDataModel model = new ChannelDataModel();
                // The channel id is a four-byte field at offset 1, matching the four bytes
                // setChannelId sends. The version bytes at 6 to 9 are copied unmasked.
                model.channelId = bytesToInt(response, 1, 4);
                model.forceUpdate = (response[5]) != 0;
                model.versionMajor = response[6];
                model.versionMinor = response[7];
                model.versionRevision = response[8];
                model.versionBeta = response[9];
                return model;
            }
        }
        return null;
    }

    /**
     * Returns true once the device acknowledges the defaults command with status 0, and false
     * after both attempts fail.
     */
    public boolean sendSetDefaults() {
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendDefaultsCommand();
            if (response[0] == 0) {
                return true;
            }
        }
        return false;
    }


    //------Ipee Specific commands--------

    public IpeeUpdateInfoModel ipeeSendUpdateInfo() {
        // Status 0 only means the device answered. Byte 1 separately reports whether the command
        // was passed on, so a model with commandSendToIpee false is still a success return, not
        // null.
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendIpeeUpdateInfoCommand();
            if (response[0] == 0) {
                IpeeUpdateInfoModel model = new IpeeUpdateInfoModel();
                model.commandSendToIpee = response[1] != 0;
                return model;
            }
        }
        return null;
    }

    /**
     * Same reply shape as ipeeSendUpdateInfo: status byte first, then a flag byte at offset 1.
     */
    public IpeeCalibrationModel ipeeCalibrate() {
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendIpeeCalibrationCommand();
            if (response[0] == 0) {
                IpeeCalibrationModel model = new IpeeCalibrationModel();
                model.commandSendToIpee = (response[1] != 0);
                return model;
            }
        }
        return null;
    }

    /**
     * Seven four-byte counters at offsets 1 to 25 are followed by single bytes from 29. The
     * version bytes run from beta at 36 up to major at 39, the reverse of the major-first order in
     * getDeviceInfo, so the reply must be at least 40 bytes.
     */
    public IpeeInfoModel ipeeGetInfo() {
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendIpeeInfoGet();
            if (response[0] == 0) {
                IpeeInfoModel model = new IpeeInfoModel();
                model.forcedHalfFlush = bytesToInt(response, 1);
                model.forcedFullFlush = bytesToInt(response, 5);
                model.clogged = bytesToInt(response, 9);
                model.slowFlow = bytesToInt(response, 13);
                model.walkAwayHalfFlush = bytesToInt(response, 17);
                model.walkAwayFullFlush = bytesToInt(response, 21);
                model.ipeeCounter = bytesToInt(response, 25);
                // sensorState and fullStatus are kept as signed bytes; the bytes after them are
                // masked to 0 to 255.
                model.sensorState = response[29];
                model.fullStatus = response[30];
                model.lastFlushDuration = response[31] & 0xFF;
                model.calFlushDuration = response[32] & 0xFF;
                model.adcCalValue = response[33] & 0xFF;
                model.checkAdcValue = response[34] & 0xFF;
                model.protocolVersion = response[35] & 0xFF;
                model.versionBeta = response[36] & 0xFF;
                model.versionRevision = response[37] & 0xFF;
                model.versionMinor = response[38] & 0xFF;
                model.versionMajor = response[39] & 0xFF;
                return model;
            }
        }

        return null;
    }

    public AutoFlushThresholdsModel getAutoFlushThresholds() {
        byte[] response;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendGetAutoFlushThresholds();
            if (response[0] == 0) {
                AutoFlushThresholdsModel model = new AutoFlushThresholdsModel();
                // The mode is copied as a raw byte, and the three thresholds are read with
                // bytesToShort at offsets 2, 4 and 6.
                model.autoFlushRangeMode = response[1];
                model.personOn = bytesToShort(response, 2);
                model.personOff = bytesToShort(response, 4);
                model.lastFarMeasurement = bytesToShort(response, 6);
                return model;
            }
        }
        return null;
    }

    public int setAutoFlushThresholds(AutoFlushThresholdsModel thresholdsModel) {
        byte[] response;
        byte result = 0;
        // Five bytes: the mode, then personOn and personOff, each low byte first, so a personOn of
        // 500 is sent as 244 then 1. lastFarMeasurement is read by getAutoFlushThresholds but not
        // sent back.
        byte[] dataBuffer = {
                thresholdsModel.autoFlushRangeMode,
                (byte) (thresholdsModel.personOn & 0xFF),
                (byte) ((thresholdsModel.personOn >> 8) & 0xFF),
                (byte) (thresholdsModel.personOff & 0xFF),
                (byte) ((thresholdsModel.personOff >> 8) & 0xFF),
        };

        for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
            response = BlueFlush.getInstance().sendSetAutoFlushThresholds(dataBuffer);
            result = response[0];

            if (response[0] == 0) {
                return response[0];
            }
        }

        return result;
    }
}
