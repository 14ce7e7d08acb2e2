package de.eq3.cbcs.lib.commdevice;

import java.nio.ByteBuffer;

/**
 * Replacement for the maker's received frame event, which no registry serves. The frame data is a
 * heap buffer that wraps exactly one frame, so its capacity is the frame length.
 */
public class DataFrameReceivedEventArgs
{
    private final ByteBuffer frameData;

    public DataFrameReceivedEventArgs(ByteBuffer frameData)
    {
        this.frameData = frameData;
    }

    public ByteBuffer getFrameData()
    {
        return frameData;
    }
}
