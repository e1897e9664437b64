/*
 * Holds one named client's last-active and last-poll times as epoch milliseconds. Callers set each
 * time separately and read them back, and toString(SimpleDateFormat) renders the last-active time
 * for display.
 */
package com.obnefen.eas.api.clientcontainer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApplicationClientStat implements Serializable
{
    private String name;
    /**
     * -1 means no activity has been recorded yet; toString(SimpleDateFormat) checks for this value
     * and prints Inactive instead of formatting a date.
     */
    private long lastActiveTimestamp = -1L;
    private long lastPollTimestamp = -1L;

    public ApplicationClientStat(String appClientName)
    {
        this.name = appClientName;
    }

    public long getLastActiveTimestamp()
    {
        return lastActiveTimestamp;
    }

    public long getLastPollTimestamp()
    {
        return lastPollTimestamp;
    }

    public String getName()
    {
        return name;
    }

    public void setLastActiveTimestamp(long lastActiveTimestamp)
    {
        this.lastActiveTimestamp = lastActiveTimestamp;
    }

    public void setLastPollTimestamp(long lastPollTimestamp)
    {
        this.lastPollTimestamp = lastPollTimestamp;
    }

    public String toString()
    {
        // Prints the raw millisecond value, so an inactive client shows as "name (-1)".
        return getName() + " (" + getLastActiveTimestamp() + ")";
    }

    public String toString(SimpleDateFormat dateFormat)
    {
        if(getLastActiveTimestamp() == -1) {
            return getName() + " (Inactive)";
        }
        return getName() + " (" + dateFormat.format(new Date(getLastActiveTimestamp())) + ")";
    }
}
