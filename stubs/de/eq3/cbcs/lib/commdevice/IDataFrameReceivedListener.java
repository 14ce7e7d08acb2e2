package de.eq3.cbcs.lib.commdevice;

/**
 * Replacement for the maker's frame listener interface, which no registry serves.
 */
public interface IDataFrameReceivedListener
{
    void frameReceived(Object sender, DataFrameReceivedEventArgs e);
}
