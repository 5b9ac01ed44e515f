package org.telderia.geek.bdviewer.core.logger;

/**
 * Default factory to build logger.
 * 
 */
public final class AndroidLoggerFactory implements LoggerFactory
{
    /** {@inheritDoc} */
    @Override
    public Logger getLogger(final String tag)
    {
        // Each call makes a new wrapper, while the underlying logger is shared per tag.
        return new AndroidLogger(tag);
    }
}
