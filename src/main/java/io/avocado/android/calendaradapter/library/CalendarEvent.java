package io.avocado.android.calendaradapter.library;

import java.util.Date;

/**
 * An event is described only by its start and end instants.
 */
public interface CalendarEvent {

	/**
	 * Return a fully-formed {@link Date} object marking the date and time that
	 * an event begins.
	 */
	Date getStartDate();

	/**
	 * Return a fully-formed {@link Date} object marking the date and time that
	 * an event ends.
	 */
	Date getEndDate();
}
