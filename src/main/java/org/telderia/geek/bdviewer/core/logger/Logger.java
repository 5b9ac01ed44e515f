package org.telderia.geek.bdviewer.core.logger;

/**
 * Interface used to manage traces.
 * 
 */
public interface Logger
{
    /**
     * Error trace.
     * @param msg message to be displayed
     */
    void error(final String msg);
    
    /**
     * Error trace.
     * @param msg message to be displayed
     * @param t linked error
     */
    void error(final String msg, final Throwable t);
    
    /**
     * Info trace.
     * @param msg message to be displayed
     */
    void info(final String msg);
    
    /**
     * Info trace.
     * @param msg message to be displayed
     * @param t linked error
     */
    void info(final String msg, final Throwable t);
    
    /**
     * Warn trace.
     * @param msg message to be displayed
     */
    void warn(final String msg);
    
    /**
     * Warn trace.
     * @param msg message to be displayed
     * @param t linked error
     */
    void warn(final String msg, final Throwable t);
    
    /**
     * Debug trace.
     * @param msg message to be displayed
     */
    void debug(final String msg);
    
    /**
     * Debug trace.
     * @param msg message to be displayed
     * @param t linked error
     */
    void debug(final String msg, final Throwable t);
}
