/*
 * Calendar event as stored by CalendarDB; the default id 0 makes saveCalendar insert a new row.
 */
package com.veldatec.renohero;

public class CalendarRecord {
    public long id = 0;
	public String schDate = "0000-00-00";
	public String schTime = "00:00";
	public String Destination = "";
	public boolean bReminder = false;
	public int reminderBefore = 0;
	public double dest_lat = 0;
	public double dest_long = 0;
}
