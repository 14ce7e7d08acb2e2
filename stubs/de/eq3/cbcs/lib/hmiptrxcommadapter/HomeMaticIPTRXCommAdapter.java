package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.commdevice.DataFrameReceivedEventArgs;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Replacement for the maker's coprocessor adapter, which no registry serves: it sends requests
 * [subsystem][sequence number][command][data] over a communication device and waits for the reply
 * that carries the same sequence number.
 */
public class HomeMaticIPTRXCommAdapter implements IDataFrameReceivedListener
{
    private static final long REPLY_TIMEOUT_MS = 5000;

    private final ICommDevice communicationDevice;
    private final BlockingQueue<byte[]> receivedFrames = new LinkedBlockingQueue<>();
    private byte counter = 0;

    public HomeMaticIPTRXCommAdapter(ICommDevice commDevice) throws Exception
    {
        this.communicationDevice = commDevice;
        communicationDevice.addDataFrameReceivedListener(this);
        communicationDevice.open();
    }

    public void close() throws Exception
    {
        communicationDevice.close();
    }

    /**
     * Returns the whole reply frame; throws when none comes within REPLY_TIMEOUT_MS.
     */
    public synchronized byte[] sendRequest(byte subsystem, byte command, byte... data) throws Exception
    {
        byte sequenceNumber = counter++;
        ByteBuffer message = ByteBuffer.allocateDirect(3 + data.length);
        message.put(subsystem);
        message.put(sequenceNumber);
        message.put(command);
        message.put(data);
        message.rewind();

        receivedFrames.clear();
        communicationDevice.write("default", message);

        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (true)
        {
            byte[] frame = receivedFrames.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (frame == null)
            {
                throw new TimeoutException(String.format("No reply from the coprocessor to command %02X of subsystem %02X",
                        command, subsystem));
            }
            // Frames that answer an earlier request, or that the coprocessor sends on its own, are
            // skipped.
            if (frame.length > 1 && frame[1] == sequenceNumber)
            {
                return frame;
            }
        }
    }

    @Override
    public void frameReceived(Object sender, DataFrameReceivedEventArgs e)
    {
        receivedFrames.add(e.getFrameData().array());
    }
}
