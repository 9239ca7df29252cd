package my.com.zalretec.saradisefoodorder;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Collections;

/**
 * The receipt printer, on Robolectric's Bluetooth: the socket that the app opens with the hidden
 * createRfcommSocket(channel) prints onto PAPER, which the test reads back. (Robolectric's own
 * socket passes the bytes through a 1 KB pipe that a receipt would fill.)
 */
@Implements(BluetoothDevice.class)
public class BluetoothPrinter extends ShadowBluetoothDevice {

    static final ByteArrayOutputStream PAPER = new ByteArrayOutputStream();

    @RealObject
    private BluetoothDevice device;

    /** Switches Bluetooth on with a printer of this name paired, or none for null. */
    static void pair(String name) {
        PAPER.reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        if (name == null) {
            shadowOf(adapter).setBondedDevices(Collections.emptySet());
            return;
        }
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    /** What was printed so far, read as the printer does (GB18030). */
    static String printed() {
        synchronized (PAPER) {
            return new String(PAPER.toByteArray(), Charset.forName("GB18030"));
        }
    }

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createRfcommSocket(channel);
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                synchronized (PAPER) {
                    PAPER.write(b);
                }
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                synchronized (PAPER) {
                    PAPER.write(bytes, offset, length);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createRfcommSocket(int channel);
    }
}
