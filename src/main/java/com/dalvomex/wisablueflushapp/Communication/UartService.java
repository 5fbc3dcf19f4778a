/*
 * Keeps one GATT link at a time to a device chosen by address and carries bytes both ways over the
 * UART service. Callers bind, call initialize, then connect. The callback tracks the connection
 * state, starts service discovery once connected, and after discovery turns on TX notifications
 * before it reports the link as ready. TX bytes go into a queue that callers drain one byte at a
 * time, while writes go straight to the RX characteristic. The Bluetooth callback thread and the
 * calling threads share the state field and the queue, which is why one is volatile and the other
 * concurrent.
 */
package com.dalvomex.wisablueflushapp.Communication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bound service that holds the BLE link to the device over the Nordic UART service. Frames are
 * written to the RX characteristic; bytes notified on TX are queued in a receive buffer that
 * BlueFlush polls. Link changes are announced as local broadcasts.
 */
public class UartService extends Service
{
    private static final String TAG = UartService.class.getSimpleName();

    /**
     * These actions go out through LocalBroadcastManager, so only receivers in this app's process
     * that register the same strings get them.
     */
    private static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * RX is the characteristic the phone writes to; TX is the one the device notifies on.
     */
    private static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this descriptor makes the device start sending TX
     * notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * connect sets CONNECTING, the callback and close set the other states, and getState reads the
     * field from any thread.
     */
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /* Bytes notified by the device, oldest first */
    private final ConcurrentLinkedQueue<Byte> receiveBuffer = new ConcurrentLinkedQueue<>();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Events from a GATT that close has already dropped, or that a newer connect has
            // replaced, are ignored so they cannot change the state of the current link.
            if (gatt != mBluetoothGatt)
            {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Services can only be looked up on a connected link; the result comes back in
                // onServicesDiscovered.
                Log.i(TAG, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // The link counts as ready only if discovery succeeded and TX notifications could be
            // turned on; any other outcome is reported as a device without UART support.
            if (status == BluetoothGatt.GATT_SUCCESS && enableTXNotification())
            {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else
            {
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if (TX_CHAR_UUID.equals(characteristic.getUuid()))
            {
                // A notification can carry several bytes; they are queued in arrival order, so
                // readers see one continuous stream.
                for (byte b : characteristic.getValue())
                {
                    receiveBuffer.add(b);
                }
            }
        }
    };

    public class LocalBinder extends Binder
    {
        public UartService getService()
        {
            return UartService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Must run before connect. When it returns false, mBluetoothAdapter is null or unchanged, and
     * connect then refuses.
     */
    public boolean initialize()
    {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
        {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address)
    {
        if (mBluetoothAdapter == null || address == null)
        {
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address string.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect false makes one direct connection attempt. The returned GATT becomes the one
        // the callback accepts events from.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Ends the link. Closing a connected link is announced with ACTION_GATT_DISCONNECTED.
     */
    public void close()
    {
        if (mBluetoothGatt == null)
        {
            return;
        }
        // The state is read before it is reset, so ACTION_GATT_DISCONNECTED goes out only for a
        // link that was up; closing a link that is still connecting sends nothing.
        boolean wasConnected = mConnectionState == BluetoothProfile.STATE_CONNECTED;
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before gatt.close, so any late callback from this GATT fails the
        // identity check in onConnectionStateChange.
        mBluetoothGatt = null;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        gatt.close();
        if (wasConnected)
        {
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    public int getState()
    {
        return mConnectionState;
    }

    /**
     * Enables notifications locally and then on the device through the descriptor. It returns
     * false only when the service or TX characteristic is absent or the local switch fails; a TX
     * without the descriptor still returns true.
     */
    private boolean enableTXNotification()
    {
        BluetoothGattService rxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic txChar = rxService == null ? null : rxService.getCharacteristic(TX_CHAR_UUID);
        if (txChar == null || !mBluetoothGatt.setCharacteristicNotification(txChar, true))
        {
            return false;
        }
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        if (descriptor != null)
        {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
        return true;
    }

    public boolean writeRXCharacteristic(byte[] value)
    {
        // The field is read once into a local, so a concurrent close cannot null it between the
        // lookup and the write.
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattService rxService = gatt == null ? null : gatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic rxChar = rxService == null ? null : rxService.getCharacteristic(RX_CHAR_UUID);
        // Returns false with no link or no RX characteristic; otherwise it returns what
        // writeCharacteristic reports about starting the write.
        if (rxChar == null)
        {
            return false;
        }
        rxChar.setValue(value);
        return gatt.writeCharacteristic(rxChar);
    }

    public void flushReceiveBuffer()
    {
        receiveBuffer.clear();
    }

    /**
     * Callers can check this count first, because readReceiveBuffer throws on an empty queue.
     */
    public int getReceiveBufferCnt()
    {
        return receiveBuffer.size();
    }

    /**
     * Takes the oldest received byte; an empty buffer throws ArrayIndexOutOfBoundsException.
     */
    public byte readReceiveBuffer()
    {
        Byte b = receiveBuffer.poll();
        if (b == null)
        {
            throw new ArrayIndexOutOfBoundsException("Receive buffer empty");
        }
        return b;
    }

    private void broadcastUpdate(String action)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
