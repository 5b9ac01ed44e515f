package org.telderia.geek.bdviewer.core.logger;

/**
 * Interface used to build logger.
 * 
 */
public interface LoggerFactory
{
    /**
     * Create a logger for the specified class.
     * @param tag Class name
     * @return Logger for the class
     */
    Logger getLogger(final String tag);
}
