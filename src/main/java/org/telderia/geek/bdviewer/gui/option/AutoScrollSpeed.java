/*
 * Wraps a scroll speed in pixels per second; get creates a new instance on each call with no range
 * check, so values above MAX or below zero pass through unchanged.
 */
package org.telderia.geek.bdviewer.gui.option;

public final class AutoScrollSpeed
{
    public static final int DEFAULT = 250;

    public static final int MAX = 750;

    private final long speedInPxlPerSec;

    private AutoScrollSpeed(final long speedInPxlPerSec)
    {
        this.speedInPxlPerSec = speedInPxlPerSec;
    }

    public long getSpeedInPxlPerSec()
    {
        return speedInPxlPerSec;
    }

    public static final AutoScrollSpeed get(final long speedInPxlPerSec)
    {
        return new AutoScrollSpeed(speedInPxlPerSec);
    }
}
