package org.telderia.geek.bdviewer.core.logger;

/**
 * Default factory to create file loggers.
 * 
 */
public final class FileLoggerFactory implements LoggerFactory
{
    /** {@inheritDoc} */
    @Override
    public Logger getLogger(final String tag)
    {
        // Each call creates a new logger, but all of them write to the same shared file.
        return new FileLogger(tag);
    }
}
