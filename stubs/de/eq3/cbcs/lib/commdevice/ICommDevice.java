package de.eq3.cbcs.lib.commdevice;

import java.nio.ByteBuffer;

/**
 * Replacement for the maker's communication device interface, which no registry serves: a device
 * that sends frames and hands the frames it receives to its listeners.
 */
public interface ICommDevice
{
    void addDataFrameReceivedListener(IDataFrameReceivedListener listener);

    boolean isOpened();

    void open() throws Exception;

    void close() throws Exception;

    /**
     * Sends the bytes from the buffer's position to its limit as one frame.
     */
    void write(String channel, ByteBuffer frame) throws Exception;
}
