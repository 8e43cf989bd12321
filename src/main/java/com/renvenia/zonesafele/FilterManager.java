/*
 * Declares how drawer code reads each filter's events, counts (optionally within a date range),
 * earliest and latest dates, and on/off state, keyed by integer id.
 */
package com.renvenia.zonesafele;

import java.util.ArrayList;
import java.util.Date;

// Gives access to events and filter states per filter.
public interface FilterManager {
    public ArrayList<ZoneSafeEvent> getEvents(int filterId);
    public int getEventCount(int filterId);
    public int getEventCount(int filterId, Date startDate, Date endDate);
    public Date getEarliestEvent(int filterId);
    public Date getLatestEvent(int filterId);
    public void updateFilterState(int filterId, boolean filterState);
    public boolean getFilterState(int filterId);
}
