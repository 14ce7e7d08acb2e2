/*
 * Queries and reflashes the coprocessor; every exchange goes through request, which strips the
 * four-byte reply header and turns any reply other than OK into null. Reads that need the
 * application first call startApplication, which starts it when identify does not return the
 * application's id. An update parses the whole file, skips writing when the version in the file
 * name matches the running one, starts the bootloader, sends the blocks in order and ends by
 * starting the application.
 */
package de.eq3.cbcs.tools.copro.update.hmip;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the coprocessor's data and writes its firmware. A request is [subsystem][sequence
 * number][command][data]; a reply is [subsystem][sequence number][response command][response
 * type][data], and only the response type OK counts as an answer. Every call asks the coprocessor,
 * so the refresh flags change nothing and no value read before an update is shown after it.
 */
public class TRXAdapterUpdater
{
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TRXAdapterUpdater.class);

    static final byte SUBSYSTEM_BOOTLOADER = 0x00;
    static final byte SUBSYSTEM_TRX = 0x01;
    static final byte SUBSYSTEM_COMMON = (byte) 0xfe;

    // Bootloader subsystem, answered by the bootloader. Starting it is answered by both.
    static final byte CMD_START_BOOTLOADER = 0x02;
    static final byte CMD_WRITE_BLOCK = 0x03;
    // HmIP TRX subsystem, answered by the application.
    static final byte CMD_GET_APPLICATION_VERSION = 0x05;
    static final byte CMD_GET_RADIO_ADDRESS = 0x06;
    static final byte CMD_FACTORY_RESET = 0x07;
    // Common subsystem, answered by both.
    static final byte CMD_IDENTIFY = 0x01;
    static final byte CMD_GET_SGTIN = 0x02;
    static final byte CMD_START_APPLICATION = 0x03;
    static final byte CMD_GET_BOOTLOADER_VERSION = 0x04;

    static final byte RESPONSE_OK = 0x01;
    static final String APPLICATION_ID = "HMIP_TRX_App";

    // A file named update-2.8.6.hex carries version 2.8.6.
    private static final Pattern FILE_VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d+");

    private HomeMaticIPTRXCommAdapter commAdapter;

    public TRXAdapterUpdater(HomeMaticIPTRXCommAdapter commAdapter)
    {
        this.commAdapter = commAdapter;
    }

    /**
     * Returns null when the coprocessor gives no SGTIN.
     */
    public String getSgtin() throws Exception
    {
        byte[] sgtin = request(SUBSYSTEM_COMMON, CMD_GET_SGTIN);
        return sgtin == null ? null : ByteArrayUtils.getHexString(sgtin);
    }

    public void factoryReset() throws Exception
    {
        // Its result is not checked: with no application running, the reset request is refused,
        // which leads to the exception below.
        startApplication();
        if (request(SUBSYSTEM_TRX, CMD_FACTORY_RESET) == null)
        {
            throw new Exception("The coprocessor refused the factory reset");
        }
        logger.info("Factory reset done.");
    }

    public String getBootloaderVersion(boolean refresh) throws Exception
    {
        return toVersion(request(SUBSYSTEM_COMMON, CMD_GET_BOOTLOADER_VERSION));
    }

    /**
     * Returns null when no application is installed.
     */
    public String getApplicationVersion(boolean refresh) throws Exception
    {
        // The coprocessor stays in its application after this call. Reply data {2, 4, 2} gives
        // "2.4.2".
        return startApplication() ? toVersion(request(SUBSYSTEM_TRX, CMD_GET_APPLICATION_VERSION)) : null;
    }

    /**
     * Returns -1 when the address can't be read.
     */
    public int getRadioAddress(boolean refresh) throws Exception
    {
        byte[] address = startApplication() ? request(SUBSYSTEM_TRX, CMD_GET_RADIO_ADDRESS) : null;
        // The bytes are read as an unsigned big-endian number, so {0x12, 0x34, 0x56} gives
        // 0x123456 = 1193046. Empty data gives 0, and intValue keeps only the low four bytes.
        return address == null ? -1 : new BigInteger(1, address).intValue();
    }

    /**
     * The file holds the firmware as hex text: a run of blocks, each led by its length as two bytes
     * (big-endian). Returns false when nothing was to be done or a block was refused.
     */
    public boolean updateTrxAdapter(File updateFile, boolean overwrite) throws Exception
    {
        // The file is parsed before the coprocessor is touched, so a missing file or text that is
        // not hex throws before anything is sent.
        ByteBuffer image;
        try (FileInputStream input = new FileInputStream(updateFile))
        {
            String hexText = new String(input.readAllBytes(), StandardCharsets.US_ASCII);
            // Whitespace is dropped first, so "0005030001AABB\n0003CCDDEE\n" becomes the 12 bytes
            // 00 05 03 00 01 AA BB 00 03 CC DD EE.
            image = ByteBuffer.wrap(HexFormat.of().parseHex(hexText.replaceAll("\\s", "")));
        }
        Matcher fileVersion = FILE_VERSION.matcher(updateFile.getName());
        // The version is the first x.y.z in the name, so copro-3.0.1.hex gives 3.0.1. With no
        // match, newVersion is null and the check below never skips.
        String newVersion = fileVersion.find() ? fileVersion.group() : null;
        String currentVersion = getApplicationVersion(true);
        // This is an exact string match against the version formatted in plain decimals, so a name
        // with 03.0.1 never equals 3.0.1.
        if (!overwrite && currentVersion != null && currentVersion.equals(newVersion))
        {
            logger.info("The coprocessor already has version " + currentVersion + ".");
            return false;
        }

        logger.info("Writing firmware version " + newVersion + " ...");
        if (request(SUBSYSTEM_BOOTLOADER, CMD_START_BOOTLOADER) == null)
        {
            logger.error("The coprocessor did not start its bootloader.");
            return false;
        }
        // Blocks go out in file order, and the first refusal ends the update with the rest
        // unwritten.
        for (int blockNumber = 1; image.hasRemaining(); blockNumber++)
        {
            // The length is read unsigned, so FF FF means 65535. The bytes above give the blocks
            // 03 00 01 AA BB and CC DD EE. A lone trailing byte, or a length past the end, throws
            // BufferUnderflowException.
            byte[] block = new byte[image.getShort() & 0xFFFF];
            image.get(block);
            if (request(SUBSYSTEM_BOOTLOADER, CMD_WRITE_BLOCK, block) == null)
            {
                logger.error("The coprocessor refused block " + blockNumber + ".");
                return false;
            }
        }
        // This is true only when the bootloader can start what was written.
        return startApplication();
    }

    /**
     * Starts the application unless it is running. False when the bootloader can't start it: then no
     * application is installed.
     */
    private boolean startApplication() throws Exception
    {
        // A refused identify counts as not running, so a start is tried anyway.
        byte[] id = request(SUBSYSTEM_COMMON, CMD_IDENTIFY);
        if (id != null && new String(id, StandardCharsets.US_ASCII).equals(APPLICATION_ID))
        {
            return true;
        }
        logger.debug("Starting the application ...");
        return request(SUBSYSTEM_COMMON, CMD_START_APPLICATION) != null;
    }

    /**
     * Returns the data of an OK reply, or null when the coprocessor refused the request.
     */
    private byte[] request(byte subsystem, byte command, byte... data) throws Exception
    {
        // The sequence number and response command go unchecked here. A reply shorter than four
        // bytes, or one from another subsystem, counts as refused, and the length check keeps the
        // index reads in range.
        byte[] reply = commAdapter.sendRequest(subsystem, command, data);
        if (reply.length < 4 || reply[0] != subsystem || reply[3] != RESPONSE_OK)
        {
            logger.debug("Refused: " + ByteArrayUtils.getHexString(reply));
            return null;
        }
        // An OK reply without data gives an empty array, not null.
        return Arrays.copyOfRange(reply, 4, reply.length);
    }

    private static String toVersion(byte[] version)
    {
        // Uses the first three bytes, each as 0 to 255, so 0xC8 gives 200. Fewer than three bytes
        // throw ArrayIndexOutOfBoundsException.
        return version == null ? null : (version[0] & 0xFF) + "." + (version[1] & 0xFF) + "." + (version[2] & 0xFF);
    }
}
