package org.telderia.geek.bdviewer.core.logger;

import java.util.logging.Level;

/**
 * Default logger based on Android logger.
 * 
 */
public final class AndroidLogger implements Logger
{
    /** Underlying logger. */
    private java.util.logging.Logger logger;

    /**
     * Default constructor.
     * @param tag Class containing the log (tag)
     */
    public AndroidLogger(final String tag)
    {
        // java.util.logging returns the same logger for the same name, so all wrappers with one
        // tag share its configuration.
        logger = java.util.logging.Logger.getLogger(tag);
    }

    /** {@inheritDoc} */
    @Override
    public void error(final String msg)
    {
        logger.severe(formatMsg(msg));
    }

    /** {@inheritDoc} */
    @Override
    public void error(final String msg, final Throwable t)
    {
        logger.log(Level.SEVERE, formatMsg(msg), t);
    }

    /** {@inheritDoc} */
    @Override
    public void info(final String msg)
    {
        logger.info(formatMsg(msg));
    }

    /** {@inheritDoc} */
    @Override
    public void info(final String msg, final Throwable t)
    {
        logger.log(Level.INFO, formatMsg(msg), t);
    }

    /** {@inheritDoc} */
    @Override
    public void warn(final String msg)
    {
        logger.warning(formatMsg(msg));
    }

    /** {@inheritDoc} */
    @Override
    public void warn(final String msg, final Throwable t)
    {
        logger.log(Level.WARNING, formatMsg(msg), t);
    }

    /** {@inheritDoc} */
    @Override
    public void debug(final String msg)
    {
        // FINEST is the lowest level, so debug output is the first to be cut by any level
        // threshold.
        logger.finest(formatMsg(msg));
    }

    /** {@inheritDoc} */
    @Override
    public void debug(final String msg, final Throwable t)
    {
        logger.log(Level.FINEST, formatMsg(msg), t);
    }

    /**
     * Format the message with the information on the current thread.
     * @param msg message to format
     * @return message formatted
     */
    private static final String formatMsg(final String msg)
    {
        // Prefixes the message with the thread name, for example "main : msg".
        return Thread.currentThread().getName() + " : " + msg;
    }
}
