package de.eq3.cbcs.lib.nrjavaserialdevice;

import de.eq3.cbcs.lib.commdevice.DataFrameReceivedEventArgs;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.factory.RxTxPortCreator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Replacement for the maker's serial port device, which no registry serves, on nrjavaserial. Its
 * framing is its own: 0xFD, the frame length as two bytes (big-endian), then the frame's bytes. A
 * daemon thread reads the frames and hands each to the listeners, so it never keeps the process
 * alive.
 */
public class SerialCommDevice implements ICommDevice
{
    private static final int FRAME_START = 0xFD;
    private static final int BAUD_RATE = 115200;

    private final String portName;
    private final List<IDataFrameReceivedListener> listeners = new CopyOnWriteArrayList<>();
    private RXTXPort serialPort;
    private Thread reader;
    private volatile boolean reading;

    public SerialCommDevice(String portName)
    {
        this.portName = portName;
    }

    @Override
    public void addDataFrameReceivedListener(IDataFrameReceivedListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public boolean isOpened()
    {
        return serialPort != null;
    }

    @Override
    public void open() throws Exception
    {
        // RxTxPortCreator also takes ports outside the usual device names, such as pseudo-terminals.
        // The port starts a monitor thread that inherits the daemon flag of the thread opening it, so
        // a daemon thread opens it: then it never keeps the process alive.
        FutureTask<RXTXPort> opening = new FutureTask<>(() -> new RxTxPortCreator().createPort(portName));
        Thread opener = new Thread(opening);
        opener.setDaemon(true);
        opener.start();
        try
        {
            serialPort = opening.get();
        }
        catch (ExecutionException e)
        {
            throw new IOException("Cannot open serial port " + portName + " (" + e.getCause().getClass().getSimpleName() + ")");
        }
        serialPort.setSerialPortParams(BAUD_RATE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

        InputStream input = serialPort.getInputStream();
        reading = true;
        reader = new Thread(() -> readFrames(input), "SerialCommDevice " + portName);
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void close() throws Exception
    {
        if (serialPort != null)
        {
            // nrjavaserial crashes when the port is closed during a read, so the reader stops first.
            // Its reads return within the port's receive timeout.
            reading = false;
            reader.join();
            serialPort.close();
            serialPort = null;
        }
    }

    @Override
    public synchronized void write(String channel, ByteBuffer frame) throws Exception
    {
        int length = frame.remaining();
        byte[] bytes = new byte[3 + length];
        bytes[0] = (byte) FRAME_START;
        bytes[1] = (byte) (length >> 8);
        bytes[2] = (byte) length;
        frame.get(bytes, 3, length);
        serialPort.getOutputStream().write(bytes);
        serialPort.getOutputStream().flush();
    }

    private void readFrames(InputStream input)
    {
        try
        {
            while (reading)
            {
                // Bytes outside a frame are skipped.
                if ((read(input, 1)[0] & 0xFF) != FRAME_START)
                {
                    continue;
                }
                byte[] length = read(input, 2);
                byte[] frame = read(input, ((length[0] & 0xFF) << 8) | (length[1] & 0xFF));
                for (IDataFrameReceivedListener listener : listeners)
                {
                    listener.frameReceived(this, new DataFrameReceivedEventArgs(ByteBuffer.wrap(frame)));
                }
            }
        }
        catch (IOException e)
        {
            // The port was closed or is closing: the thread ends.
        }
    }

    /**
     * Reads exactly length bytes. A read that returns 0 only ran into the port's receive timeout.
     */
    private byte[] read(InputStream input, int length) throws IOException
    {
        byte[] bytes = new byte[length];
        int count = 0;
        while (count < length)
        {
            if (!reading)
            {
                throw new IOException("Port closing");
            }
            int read = input.read(bytes, count, length - count);
            if (read < 0)
            {
                throw new IOException("End of stream");
            }
            count += read;
        }
        return bytes;
    }
}
