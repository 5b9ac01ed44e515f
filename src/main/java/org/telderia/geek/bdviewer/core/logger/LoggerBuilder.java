package org.telderia.geek.bdviewer.core.logger;

/**
 * Build a logger for a class.
 * 
 */
public final class LoggerBuilder
{
    /** Factory used to create logger. */
    private static final LoggerFactory factory = new AndroidLoggerFactory();
    
    /**
     * Get a logger for the specified tag.
     * @param tag Class name
     * @return Logger for the tag
     */
    public static final Logger getLogger(final String tag)
    {
        // The factory is fixed here. Every logger in the application uses java.util.logging unless
        // this line is changed.
        return factory.getLogger(tag);
    }
}
