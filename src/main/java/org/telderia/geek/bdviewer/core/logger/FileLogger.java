package org.telderia.geek.bdviewer.core.logger;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.telderia.geek.bdviewer.ChallengerViewer;

/**
 * File logger.
 * 
 */
public final class FileLogger implements Logger
{
    /** Date format. */
    private static final String DATE_FORMAT = "yyyyMMdd HH:mm:ss.SSS";

    /** INFO trace. */
    private static final String INFO = "INFO";
    
    /** WARN trace. */
    private static final String WARN = "WARN";
    
    /** ERROR trace. */
    private static final String ERROR = "ERROR";
    
    /** DEBUG trace. */
    private static final String DEBUG = "DEBUG";

    /** Class name. */
    private String name;
    
    /** Writer to the log file. */
    private static PrintWriter writer;

    /**
     * Default constructor.
     * @param name Class name (TAG)
     */
    public FileLogger(final String name)
    {
        // Every instance writes to the one static writer, and the first instance to succeed opens
        // the file.
        initFile();
        this.name = name;
    }

    /** Init the log file. */
    private static final synchronized void initFile()
    {
        // Static and synchronized so that only one file is created per process. If creation fails,
        // writer stays null and each new logger tries again.
        if (writer == null)
        {
            final File folder = Environment.getExternalStorageDirectory();
            // Without writable external storage no file is created, and all logging calls do
            // nothing.
            if (folder != null && folder.canWrite())
            {
                // The log folder takes its name from the DEBUG constant and sits at the root of
                // external storage.
                final File logFolder = new File(folder, DEBUG);
                boolean folderCreated = true;
                if (!logFolder.exists())
                {
                    folderCreated = logFolder.mkdir();
                }
                if (folderCreated)
                {
                    // The name holds the current time in milliseconds, so each process start
                    // writes to a new file.
                    final File logFile = new File(logFolder, "CCV_" + new Date().getTime() + ".log");
                    try
                    {
                        writer = new PrintWriter(logFile);
                    }
                    catch (final FileNotFoundException e)
                    {
                        Toast.makeText(ChallengerViewer.getContext(), "Error while creating log file: " + e, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    /**
     * Format and write the message to the log file.
     * @param type Log type
     * @param msg Message
     */
    private void write(final String type, final String msg)
    {
        // Messages are dropped silently when no file could be opened.
        if (writer != null)
        {
            // Line format is "<date> <type> <name> <thread> : <msg>".
            writer.write(getDate() + " " + type + " " + name + " " + formatMsg(msg) + "\n");
            // Flushed after every line because the writer is never closed here. Otherwise buffered
            // lines would be lost when the process ends.
            writer.flush();
        }
    }
    
    /**
     * @return current date in custom format
     */
    @SuppressLint("SimpleDateFormat")
    private static final String getDate()
    {
        // A new formatter is created on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }
    
    /**
     * Format and write the message to the log file.
     * @param type Log type
     * @param msg Message
     * @param t Associated throwable
     */
    private void write(final String type, final String msg, final Throwable t)
    {
        if (writer != null)
        {
            writer.write(getDate() + " " + type + " " + name + " " + formatMsg(msg) + "\n");
            // The stack trace follows the message line, and t must not be null.
            t.printStackTrace(writer);
            writer.flush();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void error(final String msg)
    {
        write(ERROR, msg);
    }
    
    /** {@inheritDoc} */
    @Override
    public void error(final String msg, final Throwable t)
    {
        write(ERROR, msg, t);
    }
    
    /** {@inheritDoc} */
    @Override
    public void info(final String msg)
    {
        write(INFO, msg);
    }
    
    /** {@inheritDoc} */
    @Override
    public void info(final String msg, final Throwable t)
    {
        write(INFO, msg, t);
    }
    
    /** {@inheritDoc} */
    @Override
    public void warn(final String msg)
    {
        write(WARN, msg);
    }
    
    /** {@inheritDoc} */
    @Override
    public void warn(final String msg, final Throwable t)
    {
        write(WARN, msg, t);
    }
    
    /** {@inheritDoc} */
    @Override
    public void debug(final String msg)
    {
        write(DEBUG, msg);
    }
    
    /** {@inheritDoc} */
    @Override
    public void debug(final String msg, final Throwable t)
    {
        write(DEBUG, msg, t);
    }
    
    /**
     * Format the message with the information on the current thread.
     * @param msg message to format
     * @return message formatted
     */
    private static final String formatMsg(final String msg)
    {
        return Thread.currentThread().getName() + " : " + msg;
    }
}
