/*
 * Command-line entry point for the coprocessor tool. It parses arguments, opens the named serial
 * port through a TRX comm adapter and drives a TRXAdapterUpdater through the requested actions.
 * The SGTIN is read first. Factory reset, firmware update, version output and radio address output
 * then follow in that fixed order, each only when its flag is set. The process ends with status 0
 * on success and status 1 on invalid arguments or a failure.
 */
package de.eq3.cbcs.tools.copro.update.hmip;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class HmipCoproUpdater
{
    /**
     * Each value goes through setSystemProperty, so a -D setting given on the JVM command line
     * takes precedence. The defaults keep other loggers at error and this tool's two loggers at
     * trace.
     */
    private static IEQ3Logger initializeLogging()
    {
        try
        {
            EQ3LoggerFactory.setLoggingFactory("de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory");
            
            setSystemProperty("org.slf4j.simpleLogger.logFile", "System.out");
            setSystemProperty("org.slf4j.simpleLogger.showThreadName", "false");
            setSystemProperty("org.slf4j.simpleLogger.showLogName", "false");
            setSystemProperty("org.slf4j.simpleLogger.levelInBrackets", "true");
            setSystemProperty("org.slf4j.simpleLogger.defaultLogLevel", "error");
            setSystemProperty("org.slf4j.simpleLogger.log.de.eq3.cbcs.tools.copro.update.hmip.HmipCoproUpdater", "trace");
            setSystemProperty("org.slf4j.simpleLogger.log.de.eq3.cbcs.tools.copro.update.hmip.TRXAdapterUpdater", "trace");

            return EQ3LoggerFactory.getLogger(HmipCoproUpdater.class);
        }
        catch (ClassNotFoundException e)
        {
            System.err.println("Error while trying to initialize logging:");
            e.printStackTrace();
            
            System.err.println("Exiting update tool.");
            System.exit(1);            
            return null;
        }
    }
    
    /**
     * An existing value is kept and echoed to stdout; only an absent property receives the given
     * default.
     */
    private static void setSystemProperty(String propertyName, String value)
    {
        if(System.getProperties().containsKey(propertyName))
        {
            System.out.println("Use system property " + propertyName + " = " + System.getProperty(propertyName));
        }
        else
        {
            System.setProperty(propertyName, value);
        }
    }
    
    /**
     * Initialised while the class loads, so logging is configured before main runs.
     */
    private static IEQ3Logger logger = initializeLogging();

    public static void main(String[] args)
    {
        CommandlineParameter parameter = new CommandlineParameter(args);
        // When the check fails, the constructor has already printed usage, and the else branch
        // exits with status 1.
        if (parameter.parameterOK())
        {
            HomeMaticIPTRXCommAdapter commadapter = null;
            try
            { commadapter = new HomeMaticIPTRXCommAdapter(
			        new SerialCommDevice(parameter.getComport())); }
            catch (Exception e) {
                logger.error("Error while trying to open serial port: " + e.getMessage());
                logger.info("Exiting update tool.");
                // exit does not return, so commadapter is non-null in the block below.
                System.exit(1);
            }
            try
            {
              	TRXAdapterUpdater updater = new TRXAdapterUpdater(commadapter);
        		String coproSgtin = updater.getSgtin();
            	// A missing SGTIN is logged but does not stop the run.
            	if (coproSgtin != null) {
            		logger.info("SGTIN = " + coproSgtin);
            	} else {
            		logger.error("Unable to read SGTIN from coprocessor. Continuing anyway ...");
            	}
            	if (parameter.factoryReset) {
            		logger.info("Performing factory reset ...");
            		updater.factoryReset();
            	}
                if (parameter.isUpdateFileSet()) {
                	File updateFile = new File(parameter.getUpdateFile()); 
            		logger.info("Performing update with firmware file '" + updateFile.getAbsolutePath() + "' ...");
            		// A false result ends the run with status 1 before any version or address
            		// output.
            		if (!updater.updateTrxAdapter(updateFile, parameter.isOverwriteFlag())) {
            			logger.error("No update performed.");
                		logger.info("Exiting update tool.");
                		System.exit(1);
            		}
                }
                if (parameter.isPrintVersion()) {
                	logger.info("Checking coprocessor firmware version ...");
                	logger.info("Bootloader version = " + updater.getBootloaderVersion(false));
            		String appVersion = updater.getApplicationVersion(false);
            		if (appVersion != null) {
            			logger.info("Application version = " + appVersion);
            		} else {
            			logger.info("No application installed.");
            		}
                }
                if (parameter.isPrintRadioAddress()) {
                	int radioAddress = updater.getRadioAddress(false);
                	// Only a positive address is printed; zero or a negative value is reported as
                	// unreadable.
                	if (radioAddress > 0) {
                		String radioAddressHexString = ByteArrayUtils.getHexString(ByteArrayUtils.getBytes(radioAddress, 3));
                		logger.info("Radio address = " + radioAddressHexString);
                	} else {
                		logger.info("Unable to read radio address from coprocessor.");
                	}
                }                
                
                commadapter.close();
            }
            catch (FileNotFoundException e) {
            	// This handler must stay before the general Exception handler, which would
            	// otherwise also catch a missing file. Both handlers close the adapter, log a
            	// failed close without rethrowing, and exit with status 1.
            	logger.error("The update file " + parameter.getUpdateFile() + " could not be found");
            	try {
					commadapter.close();
				} catch (Exception e1) {
					logger.error("Error while closing serial communication adapter: " + e1.getMessage());
					e1.printStackTrace();
				}
            	logger.info("Exiting update tool.");
                System.exit(1);
        	}
            catch (Exception e) {
            	logger.error("Error in coprocessor communication: " + e.getMessage());
            	e.printStackTrace();
            	try {
					commadapter.close();
				} catch (Exception e1) {
					logger.error("Error while closing serial communication adapter: " + e1.getMessage());
					e1.printStackTrace();
				}
            	logger.info("Exiting update tool.");
                System.exit(1);
        	}
            }
        else
        {
            System.exit(1);
        }
        // Reached only on the successful path, because every failure branch above exits earlier.
        System.exit(0);
    }
}
