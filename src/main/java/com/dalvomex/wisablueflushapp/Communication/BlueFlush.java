/*
 * Builds framed commands for a BLE UART device, sends them through a shared UartService in chunks
 * of at most 20 bytes, and waits for an answer checked by CRC. Each command method picks a command
 * number, parameter bytes, answer length and timeout, and passes them to sendCommand. sendCommand
 * returns the answer with a status in its first byte. Firmware goes out through an AsyncTask that
 * sends a start command, then the image in 256-byte pages via sendFirmwareDataCommand, then an end
 * command, and reports progress and the result to a registered listener. All callers share the
 * instance from getInstance, so setUartService must be called before any command can reach the
 * device.
 */
package com.dalvomex.wisablueflushapp.Communication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvomex.wisablueflushapp.util.FirmwareManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BlueFlush
{
    private static final String TAG = "BlueFlush";

    /**
     * Status codes read from answer[0]. sendCommand writes REC_CRC_ERROR and TIMEOUT itself, and
     * the firmware task treats anything other than OK as a failure. The value 7, used below for
     * local read or write failures, has no constant.
     */
    public static final int COMM_ANSWER_OK = 0;
    public static final int COMM_ANSWER_PIN_ERROR = 1;
    public static final int COMM_ANSWER_SEND_CRC_ERROR = 2;
    public static final int COMM_ANSWER_FIRM_UPDATE_NOT_STARTED = 3;
    public static final int COMM_ANSWER_BATT_EMPTY = 4;
    public static final int COMM_ANSWER_REC_CRC_ERROR = 5;
    public static final int COMM_ANSWER_TIMEOUT = 6;
    public static final int COMM_ANSWER_INVALID_VALUE = 8;

    /**
     * Created lazily by getInstance; the UartService, listener and updater task stored on it are
     * shared by every caller.
     */
    private static BlueFlush instance = null;

    /**
     * Stays null until setUartService is called; until then sendCommand answers every command with
     * COMM_ANSWER_TIMEOUT.
     */
    private UartService mService = null;

    /**
     * Receives callbacks from FirmwareUpdateTask. Progress and result arrive through AsyncTask
     * callbacks, which run on the main thread.
     */
    private FirmwareUpdateListener listener = null;

    /**
     * Returns the one shared instance, creating it on first use.
     */
    public static BlueFlush getInstance()
    {
        if (instance == null)
        {
            instance = new BlueFlush();
        }

        return instance;
    }

    protected BlueFlush()
    {
    }

    /* Set UartService that is responsible for the BLE communication */
    public void setUartService(UartService uartService)
    {
        mService = uartService;
    }

    /* Get UartService that is responsible for the BLE communication */
    public UartService getUartService()
    {
        return mService;
    }

    /**
     * Blocks the calling thread for up to timeout milliseconds. The result always has answerLength
     * + 2 bytes: the device's answer followed by its little-endian CRC, with answer[0] overwritten
     * by TIMEOUT, REC_CRC_ERROR or 7 when the exchange fails. The command array must hold at least
     * commandLength bytes.
     */
    private byte[] sendCommand(byte commandNr, byte[] command, int commandLength, int answerLength, int timeout)
    {
        int frameLength;
        byte[] frame;
        byte[] answer;
        int byteCount = 0;
        int temp;

        // The frame is the command number, the parameters, and a 2-byte CRC. For example, 8 PIN
        // bytes give an 11-byte frame.
        frameLength = commandLength + 3;
        frame = new byte[frameLength];      //1Byte Commandnr, (commandLength)Byte commandsequenz, 2Byte crc
        // The two extra bytes hold the CRC the device appends to its answer.
        answer = new byte[answerLength + 2];

        Log.d("Sending command: ", "CommandNr: " + commandNr);

        /* Parsing command */
        frame[0] = commandNr;

        System.arraycopy(command, 0, frame, 1, commandLength);

        /* Calculating checksum of command parameters and merging with commandNr*/
        temp = generateChecksumCRC16(frame, 1, commandLength);
        // The CRC covers only the parameters, not the command number, and is stored low byte
        // first.
        frame[commandLength + 1] = (byte) (temp & 0xFF);
        frame[commandLength + 2] = (byte) (temp >> 8);

        // The receive buffer is flushed before sending so that stale bytes are not counted toward
        // this command's answer.
        if (mService != null)
        {
            /* Clear receive buffer of UART Service */
            mService.flushReceiveBuffer();

            /* Send command over BLE in chunks of 20 byte */
            int bytesToSend = frameLength;
            // A 24-byte frame, as from sendSettingsSetCommandV2, goes out as 20 bytes, a 50 ms
            // pause, then the remaining 4 bytes.
            int bytesSent = 0;
            while (bytesToSend != 0)
            {
                int chunkFrameLength;
                // Each BLE write carries at most 20 bytes.
                chunkFrameLength = Math.min(bytesToSend, 20);
                byte[] chunkFrame = new byte[chunkFrameLength];
                System.arraycopy(frame, bytesSent, chunkFrame, 0, chunkFrameLength);

                bytesToSend -= chunkFrameLength;
                Log.d(TAG, "FrameLength" + chunkFrameLength);
                Log.d(TAG, "Frame: " + chunkFrameLength);

                /* Send command over BLE */
                mService.writeRXCharacteristic(chunkFrame);

                /* Small delay between BLE chunks */
                if (bytesToSend != 0)
                {
                    try
                    {
                        // The pause falls only between chunks, never after the last one.
                        Thread.sleep(50);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                bytesSent = chunkFrameLength;
            }

            // The wait below busy-polls the receive count until the full answer is there or the
            // deadline passes.
            long exitTime = System.currentTimeMillis() + timeout;

            /* Wait for answer of UART Service or timeout */
            while (mService.getReceiveBufferCnt() < answerLength + 2 && System.currentTimeMillis() < exitTime)
            {

            }

            /* Process answer */
            if (mService.getReceiveBufferCnt() >= answerLength + 2)
            {
                // This loop reads exactly answerLength + 2 bytes. Any bytes beyond that stay in
                // the buffer until the next flush.
                while (byteCount < answerLength + 2)
                {
                    if (mService.getReceiveBufferCnt() > 0)
                    {
                        try
                        {
                            answer[byteCount] = mService.readReceiveBuffer();
                            byteCount++;
                        } catch (ArrayIndexOutOfBoundsException e)
                        {
                            /* Should not happen */
                            Log.d(TAG, "ArrayIndexOutOfBoundsException");
                            answer[0] = (byte) 0x07;
                            return answer;
                        }
                    } else
                    {
                        // If the buffer runs dry mid-read, the local failure code 7 is returned
                        // without checking the CRC.
                        answer[0] = (byte) 0x07;
                        return answer;
                    }
                }

                /* Check crc of answer */
                temp = (answer[answer.length - 2] & 0xff) | ((answer[answer.length - 1] & 0xff) << 8);
                // Unlike the outgoing frame, the answer's CRC covers every byte before it,
                // including the status byte.
                if (generateChecksumCRC16(answer, 0, answer.length - 2) != temp)
                {
                    answer[0] = COMM_ANSWER_REC_CRC_ERROR;
                }
            } else
            {
                // Fewer bytes than expected before the deadline is reported the same way as no
                // answer at all.
                answer[0] = COMM_ANSWER_TIMEOUT;
            }
        } else
        {
            answer[0] = COMM_ANSWER_TIMEOUT;
        }

        return answer;
    }

    /**
     * Sends the first 8 bytes of pinCode and expects 4 answer bytes within 1 s.
     */
    public byte[] sendLoginCommand(final byte[] pinCode)
    {
        byte[] answer = sendCommand((byte) 0x0001, pinCode, 8, 4, 1000);
        return answer;
    }

    public byte[] sendSetLoginCommand(final byte[] pinCode)
    {
        byte[] answer = sendCommand((byte) 0x0002, pinCode, 9, 1, 4000);
        return answer;
    }

    byte[] sendDebugInfoGetCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        // Commands without parameters send their own command number as the single parameter byte.
        // For 0x10 the frame is 0x10, 0x10, then the CRC of that one byte.
        commandSequence = new byte[]{(byte) 0x0010};
        answer = sendCommand((byte) 0x0010, commandSequence, 1, 34, 4000);
        return answer;
    }

    public byte[] getDebugValues()
    {

        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0018};
        answer = sendCommand((byte) 0x0018, commandSequence, 1, 9, 1000);
        return answer;

    }


    public byte[] setDebugValues(final byte[] Values)
    {
        byte[] answer;
        answer = sendCommand((byte) 0x0017, Values, 8, 1, 1000);
        return answer;
    }

    public byte[] pinResetActivate()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0011};
        answer = sendCommand((byte) 0x0011, commandSequence, 1, 1, 1000);
        return answer;
    }

    public byte[] sendDisconnect()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0012};
        answer = sendCommand((byte) 0x0012, commandSequence, 1, 1, 1000);

        return answer;
    }

    public byte[] sendIpeeCalibrationCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x001B};
        answer = sendCommand((byte) 0x001B, commandSequence, 1, 2, 3000);
        return answer;
    }

    public byte[] sendIpeeUpdateInfoCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x001A};
        answer = sendCommand((byte) 0x001A, commandSequence, 1, 2, 3000);
        return answer;
    }

    public byte[] sendIpeeInfoGet()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0019};
        answer = sendCommand((byte) 0x0019, commandSequence, 1, 40, 3000);
        return answer;
    }

    public byte[] sendIpeeFactoryResetCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x001C};
        answer = sendCommand((byte) 0x001C, commandSequence, 1, 4, 3000);
        return answer;
    }

    byte[] sendSettingsGetCommandV1()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0003};
        answer = sendCommand((byte) 0x0003, commandSequence, 1, 17, 1000);
        return answer;
    }


    byte[] sendSettingsGetCommandV2()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x001E};
        answer = sendCommand((byte) 0x001E, commandSequence, 1, 22, 1000);
        return answer;
    }

    /**
     * settings must hold at least 16 bytes; V2 below needs 21 bytes and expects its answer under a
     * different command number.
     */
    public byte[] sendSettingsSetCommandV1(final byte[] settings)
    {
        byte[] answer = sendCommand((byte) 0x0004, settings, 16, 1, 2000);
        return answer;
    }

    public byte[] sendSettingsSetCommandV2(final byte[] settings)
    {
        byte[] answer = sendCommand((byte) 0x001F, settings, 21, 1, 2000);
        return answer;
    }

    public byte[] sendGetProtocolVersion()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0014};
        answer = sendCommand((byte) 0x0014, commandSequence, 1, 3, 2000);
        return answer;
    }

    public byte[] setChannelId(final byte[] channelId)
    {
        byte[] answer = sendCommand((byte) 0x0015, channelId, 4, 1, 2000);
        return answer;
    }

    public byte[] getChannelData()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0016};
        answer = sendCommand((byte) 0x0016, commandSequence, 1, 10, 2000);
        return answer;
    }

    public byte[] sendFirmwareStartCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0005};
        answer = sendCommand((byte) 0x0005, commandSequence, 1, 1, 5000);
        return answer;
    }

    /**
     * Sends one 256-byte page and returns the device's status byte, REC_CRC_ERROR, TIMEOUT, or 7
     * when a BLE write or buffer read fails. firmData needs at least 256 bytes. Unlike
     * sendCommand, this method does not check for a missing UartService.
     */
    public int sendFirmwareDataCommand(byte[] firmData)
    {
        byte[] firmFrame = new byte[259];
        byte[] chunkFrame = new byte[20];
        byte[] answer = new byte[3];
        int byteCount = 0;
        int temp;
        int bytesSent = 0;

        // Page frames use command number 6 and the same layout as sendCommand: number, 256 data
        // bytes, CRC low and high, 259 bytes in all.
        firmFrame[0] = (byte) 0x06;                  //Nr des Kommandos

        byteCount = 1;
        while (byteCount < 257)
        {
            firmFrame[byteCount] = firmData[byteCount - 1];
            byteCount++;
        }

        //Checksumme anh√§ngen
        temp = generateChecksumCRC16(firmFrame, 1, 256);   // Checksumme beinhaltet nicht die Nr des Kommandos
        // The CRC covers only the 256 data bytes.
        firmFrame[257] = (byte) (temp & 0xFF);
        firmFrame[258] = (byte) (temp >> 8);


        // Flushed so that the 3-byte answer counted below comes only from this page.
        mService.flushReceiveBuffer();


        while (bytesSent < 259)
        {

            byteCount = 0;
            // The last of the 13 chunks carries only 19 bytes, because 259 = 12 * 20 + 19, so only
            // the bytes copied into chunkFrame are written.
            while (byteCount < Math.min(20, 259 - bytesSent))
            {
                chunkFrame[byteCount] = firmFrame[bytesSent + byteCount];
                byteCount++;
            }

            // After the last chunk, bytesSent goes from 240 to 260, which ends the loop even
            // though only 19 bytes were written.
            if (mService.writeRXCharacteristic(Arrays.copyOf(chunkFrame, byteCount)))
            {
                bytesSent += 20;
            } else
            {
                // A failed write stops the page at once without waiting for an answer.
                return 7;
            }

            long exitTime;
            // A 25 ms busy wait follows every chunk, including the last one.
            exitTime = System.currentTimeMillis() + 25;
            while (System.currentTimeMillis() < exitTime)
            {

            }

        }

        long exitTime;
        exitTime = System.currentTimeMillis() + 8000;

        // The device has up to 8 s to answer with one status byte and its 2-byte CRC.
        while (mService.getReceiveBufferCnt() < answer.length && System.currentTimeMillis() < exitTime)
        {

        }

        if (mService.getReceiveBufferCnt() >= answer.length)
        {
            byteCount = 0;
            try
            {
                answer[byteCount++] = mService.readReceiveBuffer();
                answer[byteCount++] = mService.readReceiveBuffer();
                answer[byteCount++] = mService.readReceiveBuffer();
            } catch (ArrayIndexOutOfBoundsException e)
            {
                return 7;
            }

            // The answer's CRC covers just the status byte in answer[0].
            temp = (answer[1] & 0xff) | ((answer[2] & 0xff) << 8);
            if (generateChecksumCRC16(answer, 0, 1) == temp)
            {
                return answer[0];
            } else
            {
                return COMM_ANSWER_REC_CRC_ERROR;
            }
        } else
        {
            // Before reporting a timeout, the method busy-waits another 2 s, so the caller gets
            // the result only after that pause.
            exitTime = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < exitTime)
            {
            }

            return COMM_ANSWER_TIMEOUT;
        }

    }

    public byte[] sendFirmwareEndCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0007};
        answer = sendCommand((byte) 0x0007, commandSequence, 1, 1, 5000);
        return answer;
    }

    /**
     * led_colour is read as 0xRRGGBB; for example, 0xFF8000 is sent as FF, 80, 00. Bits above 24
     * are ignored.
     */
    public byte[] sendColorCommand(int led_colour)
    {
        byte[] colorArray = new byte[3];
        byte[] answer;

        colorArray[0] = (byte) ((led_colour >> 16) & 0xFF); // Red
        colorArray[1] = (byte) ((led_colour >> 8) & 0xFF); // green
        colorArray[2] = (byte) ((led_colour >> 0) & 0xFF); // blue

        answer = sendCommand((byte) 0x0008, colorArray, 3, 1, 1000);
        return answer;
    }

    public byte[] sendDefaultsCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0009};
        answer = sendCommand((byte) 0x0009, commandSequence, 1, 1, 2000);
        return answer;
    }

    byte[] sendUsageGetCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x000A};
        answer = sendCommand((byte) 0x000A, commandSequence, 1, 25, 2000);
        return answer;
    }


    public byte[] sendBatteryPowerGetCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x000B};
        answer = sendCommand((byte) 0x000B, commandSequence, 1, 8, 1000);
        return answer;
    }

    public byte[] sendCleaningModeCommand(final byte[] cleaningMode)
    {
        byte[] answer = sendCommand((byte) 0x000F, cleaningMode, 1, 3, 1000);
        return answer;
    }

    public byte[] sendServoCommand(final byte[] servoMode)
    {
        byte[] answer = sendCommand((byte) 0x000C, servoMode, 1, 1, 6000);
        return answer;
    }

    public byte[] sendInfoGetCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x000D};
        answer = sendCommand((byte) 0x000D, commandSequence, 1, 14, 1000);
        return answer;
    }

    public byte[] sendSensorGetCommand()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x000E};
        answer = sendCommand((byte) 0x000E, commandSequence, 1, 5, 1000);
        return answer;
    }

    public byte[] sendGetAutoFlushThresholds()
    {
        byte[] commandSequence;
        byte[] answer;

        commandSequence = new byte[]{(byte) 0x0021};
        answer = sendCommand((byte) 0x0021, commandSequence, 1, 8, 1000);
        return answer;
    }

    public byte[] sendSetAutoFlushThresholds(final byte[] thresholds)
    {
        byte[] answer;

        answer = sendCommand((byte) 0x0020, thresholds, 5, 1, 5000);
        return answer;
    }

    public void setFirmwareUpdateProgressListener(FirmwareUpdateListener listener)
    {
        this.listener = listener;
    }

    FirmwareUpdateTask mFirmwareUpdaterTask;

    /**
     * Reads the file in onPreExecute and runs the update on a background thread. As an AsyncTask,
     * it must be started from the main thread.
     */
    public void startUpdaterTask(FirmwareManager.FirmwareFileModel fileModel, Context c) throws UnsupportedEncodingException, IOException
    {
        mFirmwareUpdaterTask = new FirmwareUpdateTask(fileModel, c);
        mFirmwareUpdaterTask.execute();
    }

    /**
     * Cancels only the most recently started task. The task checks for cancellation between
     * commands, not during one.
     */
    public void stopUpdaterTask()
    {
        if (mFirmwareUpdaterTask != null)
            mFirmwareUpdaterTask.cancel(true);
    }

    /**
     * Each command method it calls blocks, so all device traffic for the update happens in
     * doInBackground, in the order start, pages, end.
     */
    private class FirmwareUpdateTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * The check nrOfRetries >= NR_OF_RETRIES - 1 allows exactly 3 attempts: failures at counts
         * 0 and 1 retry, and a failure at count 2 returns false.
         */
        private final static int NR_OF_RETRIES = 3;     //Number of retries for start and end command

        private FirmwareManager.FirmwareFileModel fileModel;
        private Context mContext;
        /**
         * The byte offset of the page being sent, stepped by 256.
         */
        private int mUpdatePage;
        private int mSize;
        private byte[] mUpdateFile;

        public FirmwareUpdateTask(FirmwareManager.FirmwareFileModel fileModel, Context context)
        {
            mContext = context;
            this.fileModel = fileModel;
        }

        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "onPreExecute");
            try
            {
                if (fileModel != null)
                {
                    // The whole file is loaded into memory at once, and its length becomes the
                    // basis for progress.
                    File firmFile = FirmwareManager.getInstance(mContext).getFirmwareFile(fileModel.fileName);
                    FileInputStream inputStream = new FileInputStream(firmFile);

                    mUpdateFile = new byte[inputStream.available()];
                    inputStream.read(mUpdateFile);
                    inputStream.close();

                    mSize = mUpdateFile.length;
                } else
                {
                    // With no file model the task cancels itself without notifying the listener,
                    // and doInBackground returns at its first check.
                    this.cancel(true);
                }
            } catch (Exception e)
            {
                // A missing or unreadable file ends the update as failed.
                if (listener != null)
                {
                    listener.onFirmwareUpdated(false);
                }
                this.cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Log.d(TAG, "onDoInBackground");
            boolean updateSuccess = false;
            int nrOfRetries = 0;
            byte firmwareResult;

            byte[] chunk = new byte[256];

            // The loop retries the start command until it is answered OK or three attempts have
            // failed.
            while (true)
            {
                if (isCancelled())
                {
                    Log.i(TAG, "Asynctask canceled");
                    return false;
                }

                /* Send firmware start command and retry max NR_OF_RETRIES times in case of failure */
                firmwareResult = sendFirmwareStartCommand()[0];
                if (firmwareResult == COMM_ANSWER_OK)
                {
                    break;
                } else
                {
                    if (nrOfRetries >= NR_OF_RETRIES - 1)
                    {
                        return false;
                    } else
                    {
                        nrOfRetries++;
                        Log.i(TAG, "Retry start command");
                    }
                }
            }


            /* Send the firmware data to Wisa */
            for (mUpdatePage = 0; mUpdatePage < mUpdateFile.length; mUpdatePage += 256)
            {
                if (isCancelled())
                {
                    Log.i(TAG, "Asynctask canceled");
                    return false;
                }

                // For a final partial page, only the bytes left in the file are copied into chunk,
                // but the full 256-byte chunk is still sent.
                System.arraycopy(mUpdateFile, mUpdatePage, chunk, 0, Math.min(256, mUpdateFile.length - mUpdatePage));
                firmwareResult = (byte) sendFirmwareDataCommand(chunk);
                if (firmwareResult != COMM_ANSWER_OK)
                {
                    return false;
                }

                // Progress is computed before the offset advances. A 1024-byte file reports 0, 25,
                // 50 and 75, so this loop never reports 100.
                publishProgress((int) (100 / (float) mSize * mUpdatePage));
            }

            nrOfRetries = 0;
            // The end command gets the same three attempts as the start command, with its own
            // counter.
            for (; ; )
            {
                if (isCancelled())
                {
                    Log.i(TAG, "Asynctask canceled");
                    return false;
                }

                firmwareResult = sendFirmwareEndCommand()[0];
                Log.i(TAG, "Result: " + firmwareResult);
                if (firmwareResult == COMM_ANSWER_OK)
                {
                    break;
                } else
                {
                    if (nrOfRetries >= NR_OF_RETRIES - 1)
                    {
                        return false;
                    } else
                    {
                        nrOfRetries++;
                    }
                }
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // A cancelled task stops delivering progress, even for updates published before the
            // cancel.
            if (listener != null && !isCancelled())
            {
                listener.onProgressUpdatedListener(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // AsyncTask does not call onPostExecute after a cancel, so a cancelled update never
            // reports a result here.
            if (listener != null && !isCancelled())
            {
                Log.i(TAG, "Asynctask onPostExecute");
                listener.onFirmwareUpdated(result);
            }
        }
    }

    // Callbacks for firmware update progress and result
    public interface FirmwareUpdateListener
    {
        void onProgressUpdatedListener(int progress);

        void onFirmwareUpdated(boolean success);
    }

    public enum UpdaterState
    {
        updateStateStart, updateStateDataSend, updateStateFinalyze, updateStateDone
    }

    /**
     * Computes a bitwise, MSB-first CRC-16 with polynomial 0x1021 and start value 0x1d0f over
     * datenlaenge bytes from index datenbeginn. Zero length returns 0x1d0f.
     */
    private static int generateChecksumCRC16(byte[] transmissionFrame, int datenbeginn, int datenlaenge)
    {
        int temp;
        int msb;
        int crc = 0x1d0f;
        int polynom = 0x1021;
        int i, j;

        for (i = datenbeginn; i < datenlaenge + datenbeginn; i++)
        {
            for (j = 0; j < 8; j++)
            {
                // Takes bit j of the byte, starting from its most significant bit.
                temp = (transmissionFrame[i] >> (7 - j)) & 0x01;
                // Bit 15 is read before the shift; it is the bit shifted out of the 16-bit
                // register.
                msb = (crc >> 15) & 0x01;
                crc <<= 1;     /* Shift CRC to the left by 1Bit */
                if (temp == 1)         /* Add next bit of the octet into LSB */
                {
                    temp = 1;
                } else
                {
                    temp = 0;
                }
                // The polynomial is XORed in when the bit shifted out differs from the incoming
                // data bit.
                if (msb != temp)       /* Divide by polynom if MSB != next bit */
                {
                    crc ^= polynom;
                }
            }
        }
        // Bits shifted above bit 15 never feed back into the lower bits, so masking at the end
        // gives the 16-bit CRC.
        return crc & 0x00ffff;
    }
}
