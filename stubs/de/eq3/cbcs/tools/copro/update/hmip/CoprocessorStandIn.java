package de.eq3.cbcs.tools.copro.update.hmip;

import static de.eq3.cbcs.tools.copro.update.hmip.TRXAdapterUpdater.*;

import de.eq3.cbcs.lib.commdevice.DataFrameReceivedEventArgs;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the coprocessor, which is not here: it answers on the other end of the serial line
 * (e.g. a socat pseudo-terminal pair) and prints each command it handles. Like the coprocessor after
 * power-up it starts in its bootloader. Its own rule for firmware images: the first three bytes of
 * the first block written after the bootloader was started are the new application's version; a
 * block shorter than three bytes is refused. Frames it does not know, or that the running firmware
 * does not answer, get a reply on subsystem 0xff (invalid command).
 */
public class CoprocessorStandIn implements IDataFrameReceivedListener
{
    private static final byte[] SGTIN = { 0x30, 0x14, (byte) 0xF7, 0x11, (byte) 0xA0, 0x61, 0x73, 0x1D, 0x29, 0x00, 0x00, 0x42 };
    private static final byte[] RADIO_ADDRESS = { 0x12, 0x34, 0x56 };
    private static final byte[] BOOTLOADER_VERSION = { 1, 0, 4 };
    private static final byte CMD_GET_MCU_TYPE = 0x09;
    private static final byte MCU_TYPE_CC1310 = 4;
    private static final byte RESPONSE_REFUSED = 0x02;

    private final ICommDevice device;
    // null while no application is installed
    private byte[] applicationVersion;
    private boolean applicationRunning = false;
    private boolean firstBlock = false;

    public CoprocessorStandIn(ICommDevice device, boolean applicationInstalled) throws Exception
    {
        this.device = device;
        applicationVersion = applicationInstalled ? new byte[] { 2, 4, 2 } : null;
        device.addDataFrameReceivedListener(this);
        device.open();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
        {
            System.out.println("Usage: java -cp hmip-copro-update.jar " + CoprocessorStandIn.class.getName()
                    + " <serial port> [--no-application]");
            System.exit(1);
        }
        new CoprocessorStandIn(new SerialCommDevice(args[0]), !Arrays.asList(args).contains("--no-application"));
        System.out.println("Coprocessor stand-in answering on " + args[0]);
        // The reading thread is a daemon, so this thread keeps the process alive until it is ended.
        Thread.currentThread().join();
    }

    @Override
    public void frameReceived(Object sender, DataFrameReceivedEventArgs e)
    {
        byte[] frame = e.getFrameData().array();
        try
        {
            handle(frame[0], frame[1], frame[2], Arrays.copyOfRange(frame, 3, frame.length));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void handle(byte subsystem, byte sequenceNumber, byte command, byte[] data) throws Exception
    {
        if (subsystem == SUBSYSTEM_COMMON && command == CMD_IDENTIFY)
        {
            System.out.println("Identify");
            reply(subsystem, sequenceNumber, RESPONSE_OK, id());
        }
        else if (subsystem == SUBSYSTEM_COMMON && command == CMD_GET_SGTIN)
        {
            System.out.println("Get SGTIN");
            reply(subsystem, sequenceNumber, RESPONSE_OK, SGTIN);
        }
        else if (subsystem == SUBSYSTEM_COMMON && command == CMD_GET_BOOTLOADER_VERSION)
        {
            System.out.println("Get bootloader version");
            reply(subsystem, sequenceNumber, RESPONSE_OK, BOOTLOADER_VERSION);
        }
        else if (subsystem == SUBSYSTEM_COMMON && command == CMD_START_APPLICATION)
        {
            System.out.println("Start application: " + (applicationVersion == null ? "none installed" : "OK"));
            if (applicationVersion == null)
            {
                reply(subsystem, sequenceNumber, RESPONSE_REFUSED);
                return;
            }
            applicationRunning = true;
            reply(subsystem, sequenceNumber, RESPONSE_OK);
            // The started application announces itself.
            send(SUBSYSTEM_COMMON, sequenceNumber, (byte) 0x00, id());
        }
        else if (subsystem == SUBSYSTEM_BOOTLOADER && command == CMD_START_BOOTLOADER)
        {
            System.out.println("Start bootloader");
            applicationRunning = false;
            firstBlock = true;
            reply(subsystem, sequenceNumber, RESPONSE_OK);
        }
        else if (subsystem == SUBSYSTEM_BOOTLOADER && command == CMD_WRITE_BLOCK && !applicationRunning)
        {
            System.out.println("Write block of " + data.length + " bytes");
            if (firstBlock)
            {
                // Writing overwrites the installed application.
                applicationVersion = data.length < 3 ? null : Arrays.copyOf(data, 3);
                firstBlock = false;
            }
            reply(subsystem, sequenceNumber, data.length < 3 ? RESPONSE_REFUSED : RESPONSE_OK);
        }
        else if (subsystem == SUBSYSTEM_TRX && applicationRunning && command == CMD_GET_APPLICATION_VERSION)
        {
            System.out.println("Get application version");
            reply(subsystem, sequenceNumber, RESPONSE_OK, applicationVersion);
        }
        else if (subsystem == SUBSYSTEM_TRX && applicationRunning && command == CMD_GET_RADIO_ADDRESS)
        {
            System.out.println("Get radio address");
            reply(subsystem, sequenceNumber, RESPONSE_OK, RADIO_ADDRESS);
        }
        else if (subsystem == SUBSYSTEM_TRX && applicationRunning && command == CMD_FACTORY_RESET)
        {
            System.out.println("Factory reset done");
            reply(subsystem, sequenceNumber, RESPONSE_OK);
        }
        else if (subsystem == SUBSYSTEM_TRX && applicationRunning && command == CMD_GET_MCU_TYPE)
        {
            System.out.println("Get MCU type");
            reply(subsystem, sequenceNumber, RESPONSE_OK, MCU_TYPE_CC1310);
        }
        else
        {
            System.out.println(String.format("Invalid command %02X of subsystem %02X", command, subsystem));
            send((byte) 0xff, sequenceNumber, command);
        }
    }

    private byte[] id()
    {
        return (applicationRunning ? APPLICATION_ID : "HMIP_TRX_Bl").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The response command is 0x05 on the common subsystem and 0x04 on the others.
     */
    private void reply(byte subsystem, byte sequenceNumber, byte responseType, byte... data) throws Exception
    {
        byte responseCommand = subsystem == SUBSYSTEM_COMMON ? (byte) 0x05 : (byte) 0x04;
        byte[] body = new byte[1 + data.length];
        body[0] = responseType;
        System.arraycopy(data, 0, body, 1, data.length);
        send(subsystem, sequenceNumber, responseCommand, body);
    }

    private void send(byte subsystem, byte sequenceNumber, byte command, byte... data) throws Exception
    {
        ByteBuffer frame = ByteBuffer.allocate(3 + data.length);
        frame.put(subsystem).put(sequenceNumber).put(command).put(data);
        frame.flip();
        device.write("default", frame);
    }
}
