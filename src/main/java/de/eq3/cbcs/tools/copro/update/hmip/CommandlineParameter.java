/*
 * Turns the command-line argument array into option flags and values for the coprocessor tools,
 * using a small state machine. A value-taking flag (-p or -f) switches the state so that the next
 * argument is stored as the port or file name, and parsing then returns to option mode. Callers
 * construct it once with args, then call parameterOK() and read the getters. The constructor
 * already prints usage when the check fails.
 */
package de.eq3.cbcs.tools.copro.update.hmip;

public class CommandlineParameter
{
    /**
     * parseComport and updateFileName each consume exactly one following argument before the state
     * goes back to parseOption.
     */
    enum ParseState
    {
        parseOption, parseComport, updateFileName, help
    }

    ParseState parseState = ParseState.parseOption;
    String comport;
    /**
     * Set only when a value actually follows -p, so a trailing "-p" leaves it false and
     * parameterOK() fails.
     */
    boolean comportSet = false;
    String updateFile;
    boolean updateFileSet = false;
    boolean overwrite = false;
    boolean printVersion = false;
    boolean printRadioAddress = false;
    boolean factoryReset = false;
    boolean ok = false;

    public String getComport()
    {
        return comport;
    }

    public String getUpdateFile()
    {
        return updateFile;
    }

    public boolean isOverwriteFlag()
    {
        return overwrite;
    }

    public boolean isPrintVersion()
    {
        return printVersion;
    }

    public boolean isPrintRadioAddress()
    {
        return printRadioAddress;
    }
    
    public boolean isUpdateFileSet() {
    	return updateFileSet;
    }

    /**
     * In option mode, an argument that matches no known flag is ignored without notice. Example:
     * {"-p", "COM3", "-v"} stores COM3 as the port, sets printVersion and passes the check.
     */
    public CommandlineParameter(String[] args)
    {
        for (String arg : args)
        {
            switch (parseState)
            {
                case parseOption:
                    if (arg.equals("-p"))
                    {
                        parseState = ParseState.parseComport;
                    }
                    else if (arg.equals("-f"))
                    {
                        parseState = ParseState.updateFileName;
                    }
                    else if (arg.equals("-h") || (arg.equals("-?")) || (arg.equals("--help")))
                    {
                        parseState = ParseState.help;
                    }
                    else if (arg.equals("-o"))
                    {
                        overwrite = true;
                        parseState = ParseState.parseOption;
                    }
                    else if (arg.equals("-v"))
                    {
                        printVersion = true;
                        parseState = ParseState.parseOption;
                    }
                    else if (arg.equals("-a"))
                    {
                        printRadioAddress = true;
                        parseState = ParseState.parseOption;
                    }
                    else if (arg.equals("-r"))
                    {
                        factoryReset = true;
                        parseState = ParseState.parseOption;
                    }
                    break;
                // The argument is taken verbatim, even if it looks like another flag such as "-v".
                case parseComport:
                    comport = arg;
                    parseState = ParseState.parseOption;
                    comportSet = true;
                    break;
                case updateFileName:
                    updateFile = arg;
                    updateFileSet = true;
                    parseState = ParseState.parseOption;
                    break;
            }
        }

        // Usage is printed here, so a caller that sees parameterOK() return false only needs to
        // exit.
        if (!parameterOK())
        {
            printUsage();
        }
    }

    public void printUsage()
    {
        System.out.println("");
        System.out.println("This is the Homematic IP Coprocessor Updater. Usage: ");
        System.out.println("java -jar  hmip-copro-update.jar -p <serial port> [-f <update file>] [-v]");
        System.out.println("-p <serial port>: Serial port to which the coprocessor is connected");        
        System.out.println("-f <update file>: Update the coprocessor with the given firmware file");
        System.out.println("-o : Overwrite the coprocessor firmware even if it already has the desired version");
        System.out.println("-v : Print current coprocessor version");
        System.out.println("-a : Print current radio address");
        System.out.println("-r : Perform coprocessor factory reset");
    }

    /**
     * Requires a port plus at least one action: an update file, -v or -r. A -a or -o on its own
     * does not count, so "-p COM3 -a" fails and prints usage.
     */
    public boolean parameterOK()
    {
        return comportSet && (updateFileSet || printVersion || factoryReset);
    }
}
