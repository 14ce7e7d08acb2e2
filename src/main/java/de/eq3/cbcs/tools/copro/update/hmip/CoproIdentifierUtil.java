/*
 * Standalone probe that opens a serial device, listens for incoming frames and walks the
 * coprocessor through an identification exchange, logging each reply and answering with the next
 * request. main sends a three-byte identify request on the bootloader subsystem, then keeps the
 * process alive for about 100 seconds. During that time frameReceived decodes the subsystem,
 * sequence number, command and response type of each frame. Depending on the reply, it asks for
 * the HmIP identity, starts the application when the identity names the bootloader, or requests
 * the MCU type once an application identity is reported. All outgoing frames take their sequence
 * numbers from the shared counter field.
 */
package de.eq3.cbcs.tools.copro.update.hmip;

import static de.eq3.cbcs.tools.copro.update.hmip.TRXAdapterUpdater.*;

import de.eq3.cbcs.lib.commdevice.DataFrameReceivedEventArgs;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.ByteBuffer;

public class CoproIdentifierUtil implements IDataFrameReceivedListener
{
    /**
     * Selects the SLF4J-backed factory and sets simple-logger properties before the first
     * getLogger call, because the simple logger reads them when it initialises. Unlike
     * HmipCoproUpdater, it overwrites existing values and uses trace as the default level. The
     * logger is named after HmipCoproUpdater.
     */
    private static IEQ3Logger initializeLogging()
    {
        try
        {
            EQ3LoggerFactory.setLoggingFactory("de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory");

            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
            System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
            System.setProperty("org.slf4j.simpleLogger.showLogName", "true");
            System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "true");
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "trace");

            System.setProperty("org.slf4j.simpleLogger.log.de.eq3.cbcs.tools.copro.update.hmip.HmipCoproUpdater",
                    "trace");
            System.setProperty("org.slf4j.simpleLogger.log.de.eq3.cbcs.tools.copro.update.hmip.TRXAdapterUpdater",
                    "trace");

            return EQ3LoggerFactory.getLogger(HmipCoproUpdater.class);
        }
        catch (ClassNotFoundException e)
        {
            System.err.println("Error while trying to initialize logging:");
            e.printStackTrace();

            System.err.println("Exiting update tool.");
            // exit does not return; the null return only satisfies Java's rule that the method
            // must return a value.
            System.exit(1);
            return null;
        }
    }
    
    /**
     * Initialised while the class loads, so logging is configured before main runs.
     */
    private static IEQ3Logger logger = initializeLogging();
    
    private ICommDevice communicationDevice;
    
    
	/**
	 * Sequence number shared by every outgoing frame and post-incremented per send. Starting at
	 * 10, it holds 127 after 117 sends, and the next increment wraps it to -128 as a byte.
	 */
	private byte counter = 10;

    public static void main(String[] args)
    {
    	logger.debug("Start HmIPCoproUpdater");
    	
        CommandlineParameter parameter = new CommandlineParameter(args);
        if (parameter.parameterOK())
        {
        	logger.debug("paramter OK");
        	
			try {

                // The constructor registers this object as the frame listener and opens the port,
                // so a failure here lands in the catch below.
                CoproIdentifierUtil coproIdentifier = new CoproIdentifierUtil(new SerialCommDevice(parameter.getComport()));                

                // Only the first request is sent from main; every later request is sent from
                // frameReceived in reaction to a reply.
                coproIdentifier.getIdentify();
				

                // A hundred one-second sleeps keep main alive for roughly 100 seconds so that
                // replies can arrive; main then returns.
                int max_count = 100;

				for (int i = 0; i<max_count; i++)
				{
					Thread.sleep(1000);
				}

		    } catch (Exception e) {
		        // Any exception from construction, the first write or the sleeps is reported with
		        // this message and ends the process with status 1.
		        logger.error("Error while trying to open serial port: " + e.getMessage());

		        logger.info("Exiting update tool.");
		        System.exit(1);
		    }        	
        }
    }

    public CoproIdentifierUtil(ICommDevice commDevice) throws Exception {
        this.communicationDevice = commDevice;

        // Registered before open so that the listener is in place as soon as the device can
        // deliver frames.
        communicationDevice.addDataFrameReceivedListener(this);
        this.open();
        
    }
    

    @Override
	public void frameReceived(Object sender, DataFrameReceivedEventArgs e) {
    	logger.debug("frameReceived");

		ByteBuffer data = e.getFrameData();		

		logger.debug("String received: " + ByteArrayUtils.getHexString(data.array()));        

        // Each get advances the buffer position, so the reads must stay in this order: subsystem,
        // sequence number, command, then response type.
        byte subsystem = data.get();        
		logger.debug("subsystem: {}", subsystem);        

        switch (subsystem) {
        case SUBSYSTEM_BOOTLOADER: // HM or HmIP Bootloader message
    		logger.debug("HM or HmIP Bootloader Subsystem");

            byte sequenceNumber = data.get();
    		logger.debug("sequencenr: {}", sequenceNumber);

            byte command = data.get();
    		logger.debug("command: {}", command);

    		switch(command)
    		{
    		case (byte)0x00:
    			logger.debug("valid HM bootloader (system) subsystem");
    			break;
    		case (byte)0x04: // Known response
                byte response_type = data.get();
        		logger.debug("response_type: {}", response_type);
        		
                // Response types 0x02, 0x03 and 0x04 leave this switch and trigger the HmIP
                // identify request below. RESPONSE_OK and unknown types return without sending
                // anything.
                switch (response_type)
                {
                    case RESPONSE_OK:
                    	logger.debug("OK");
                        return;
                    case (byte) 0x02:
                    	logger.debug("Status message");
                    	
        				// The identity is the rest of the frame after four header bytes, sized
        				// from capacity, so the frame must fill the buffer from position 0. For
        				// example, a 15-byte frame yields 11 bytes, the length of "HMIP_TRX_Bl".
        				byte[] copro_id = new byte[data.capacity()-4];
        				data.get(copro_id, 0, data.capacity()-4);        				              				
        				
        				// Decoded with the platform default charset.
        				String identify = new String(copro_id);
        	    		logger.debug("Id: {}", identify);

                        break;
                    case (byte) 0x03:
                        break;
                    case (byte) 0x04:
                        break;
                    default:
                    	return;
                }
                try {
					this.sendHmIPIdentify();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
    		}
            

            break;
        case SUBSYSTEM_TRX: // HmIP TRX message
    		logger.debug("HmIP TRX Subsystem");

            sequenceNumber = data.get();
    		logger.debug("sequencenr: {}", sequenceNumber);

            command = data.get();
    		logger.debug("command: {}", command);    		

    		switch(command)
    		{
    		case (byte)0x00:
    			break;
    		case (byte)0x04: // Known response
                
    			byte response_type = data.get();
        		logger.debug("response_type: {}", response_type);
        		    			
        		switch (response_type)
                {
                    case RESPONSE_OK:
                    	
                    	String mcuType = "unknown";
                    	// Masking turns the byte into an unsigned index from 0 to 255. Values 5 to
                    	// 255 log a warning and leave mcuType as "unknown".
                    	switch(data.get()&0xFF) 
                    	{
                    	case 0:
                    		mcuType = "ATmega644pa_AVR";
                    		break;
                    	case 1:
                    		mcuType = "EFM32G200F64_CM3";
                    		break;
                    	case 2:
                    		mcuType = "EFM32G890F128_CM3";
                    		break;
                    	case 3:
                    		mcuType = "Si1002_8051";
                    		break;
                    	case 4:
                    		mcuType = "CC1310";                    		
                    		break;
                    	default:
                    		logger.warn("unsupported MCU type!");                    		
                    	}
                    	
                    	logger.debug("MCU Type: " + mcuType);


                        break;

                    default: // unknown response type -> ignore
                    	break;
                }
              
    		}
            
            break;
        case SUBSYSTEM_COMMON: // HmIP Common Subsystem message
    		logger.debug("HmIP Common Subsystem");

            sequenceNumber = data.get();
    		logger.debug("sequencenr: {}", sequenceNumber);

            command = data.get();
    		logger.debug("command: {}", command);
    		

    		switch(command)
    		{
            case (byte)0x05: // Known response
                byte response_type = data.get();
        		logger.debug("Response Type: " + response_type);
                
                switch(response_type)
                {
                case RESPONSE_OK:
                	
        				// The same four-byte header precedes the identity here.
        				byte[] copro_id = new byte[data.capacity()-4];
        				data.get(copro_id, 0, data.capacity()-4);        				              				
        				
        				String identify = new String(copro_id);
        	    		logger.debug("Id: {}", identify);
        	    		
        				// The identity string picks the next request: the bootloader identity
        				// leads to starting the application, either application identity leads to
        				// the MCU type query, and any other string ends the exchange.
        				if ( identify.equals("HMIP_TRX_Bl") )
        				{
        					try {

                		    	this.startHmIPApplication();
                		    	
        					} catch (Exception e1) {
        						e1.printStackTrace();
        					}        					
        				}
        				else if ( identify.equals("HMIP_TRX_App") )
        				{
        					try {

                		    	this.getHmIPMcuType();
        					} catch (Exception e1) {
        						e1.printStackTrace();
        					}        					
        				}
        				else if ( identify.equals("DualCoPro_App") )
        				{
        					try {

                		    	this.getHmIPMcuType();
        					} catch (Exception e1) {
        						e1.printStackTrace();
        					}   
        				}

                    break;
                case 2:
                	break;
                }
                break; // break response known
                
            case (byte)0x00: // Identify
            	// Only three header bytes are consumed here, because this branch reads no response
            	// type byte before the identity.
            	byte[] copro_id = new byte[data.capacity()-3];
            	data.get(copro_id, 0, data.capacity()-3);
            	String identify = new String(copro_id);
        		logger.debug("Id: {}", identify);
                
                break; // break identify
    		}

            break;
        // An invalid-command reply is answered with the HmIP identify request, so the common
        // subsystem is still queried.
        case (byte)0xff: // Invalid command message
    		logger.debug("not a valid HM Command");

            try {
                this.sendHmIPIdentify();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            break;
        }        		
	}
    

    void open() throws Exception
    {                
        // Opens only when the device is not already open, so a repeated call does nothing.
        if(!this.communicationDevice.isOpened())
        {
            this.communicationDevice.open();
        }
    }
        
    public void close() throws Exception
    {
        this.communicationDevice.close();        
    }

    public void getIdentify() throws Exception    
    {    
    	this.sendHMIdentify();
    }
    
    /**
     * Frame layout shared by every sender below: subsystem byte, sequence number, command byte.
     */
    private void sendHMIdentify() throws Exception {
		logger.debug("send get HM identify");
		ByteBuffer message = ByteBuffer.allocateDirect(3);		
		message.put(SUBSYSTEM_BOOTLOADER); // Subsystem Extension
        message.put(counter++); // sequence number
        message.put((byte)0); // command
        // After three puts the position is 3; rewinding sets it back to 0 so that all three bytes
        // are remaining for write.
        message.rewind();

        this.communicationDevice.write("default", message);
	}
    
    /**
     * Sent from several reply branches in frameReceived to ask for the HmIP identity on the common
     * subsystem.
     */
    private void sendHmIPIdentify() throws Exception {
		logger.debug("send get HmIP identify");
		ByteBuffer message = ByteBuffer.allocateDirect(3);		
		message.put(SUBSYSTEM_COMMON); // Subsystem Extension
        message.put(counter++); // sequence number
        message.put(CMD_IDENTIFY); // command
        message.rewind();

        this.communicationDevice.write("default", message);
	}    
    
    /**
     * Same three-byte layout, carrying the start-bootloader command on the bootloader subsystem.
     */
    public void startHmIPBootloader() throws Exception {        	
        
    	ByteBuffer message = ByteBuffer.allocateDirect(3);        	
		message.put(SUBSYSTEM_BOOTLOADER); // Subsystem Extension
        message.put(counter++); // sequence number
        message.put(CMD_START_BOOTLOADER); // command
        message.rewind();
        
        this.communicationDevice.write("default", message);
    }

    /**
     * Sent when the common subsystem reports the bootloader identity.
     */
    private void startHmIPApplication() throws Exception {
    	logger.debug("send start HmIP Application");
    	ByteBuffer message = ByteBuffer.allocateDirect(3);        	
		message.put(SUBSYSTEM_COMMON); // Subsystem Extension
        message.put(counter++); // sequence number
        message.put(CMD_START_APPLICATION); // command
        message.rewind();
        
        this.communicationDevice.write("default", message);
    }
    
    
    /**
     * The reply to this TRX-subsystem request is decoded by the SUBSYSTEM_TRX branch of
     * frameReceived into an MCU name.
     */
    private void getHmIPMcuType() throws Exception {
    	logger.debug("get HmIP MCU Type");
    	ByteBuffer message = ByteBuffer.allocateDirect(3);        	
		message.put(SUBSYSTEM_TRX); // Subsystem Extension
        message.put(counter++); // sequence number
        message.put((byte)0x09); // command
        message.rewind();
        
        this.communicationDevice.write("default", message);
    }    
    
}
