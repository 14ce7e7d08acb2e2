package de.eq3.cbcs.util;

/**
 * Replacement for the maker's logger interface, which no registry serves: only the calls this
 * project makes.
 */
public interface IEQ3Logger
{
    void debug(String message);

    /**
     * The argument takes the place of {} in the format.
     */
    void debug(String format, Object argument);

    void info(String message);

    void warn(String message);

    void error(String message);
}
