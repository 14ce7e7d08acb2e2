package de.eq3.cbcs.util;

/**
 * Replacement for the maker's logger factory, which no registry serves. setLoggingFactory names the
 * subclass that makes the loggers; getLogger asks it.
 */
public abstract class EQ3LoggerFactory
{
    private static EQ3LoggerFactory loggingFactory;

    public static void setLoggingFactory(String className) throws ClassNotFoundException
    {
        Class<?> factoryClass = Class.forName(className);
        try
        {
            loggingFactory = (EQ3LoggerFactory) factoryClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot create logging factory " + className, e);
        }
    }

    public static IEQ3Logger getLogger(Class<?> loggingClass)
    {
        return loggingFactory.createLogger(loggingClass);
    }

    protected abstract IEQ3Logger createLogger(Class<?> loggingClass);
}
