package de.eq3.cbcs.util.logging.slf4j;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replacement for the maker's slf4j binding, which no registry serves: its loggers hand on to
 * slf4j. slf4j starts with the first logger, so properties set before that still count.
 */
public class Slf4jLoggerFactory extends EQ3LoggerFactory
{
    @Override
    protected IEQ3Logger createLogger(Class<?> loggingClass)
    {
        Logger logger = LoggerFactory.getLogger(loggingClass);
        return new IEQ3Logger()
        {
            public void debug(String message)
            {
                logger.debug(message);
            }

            public void debug(String format, Object argument)
            {
                logger.debug(format, argument);
            }

            public void info(String message)
            {
                logger.info(message);
            }

            public void warn(String message)
            {
                logger.warn(message);
            }

            public void error(String message)
            {
                logger.error(message);
            }
        };
    }
}
