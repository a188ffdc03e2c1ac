package com.mellelia.aoe.plugin;

/**
 * A stored weekly notification: its text and the weekday (Calendar.DAY_OF_WEEK) and hour it fires.
 */
public class Notification {

	private String title;
	private String message;
	/**
	 * Calendar.DAY_OF_WEEK numbering, SUNDAY being 1 and SATURDAY 7.
	 */
	private int dayOfWeek;
	/**
	 * No range is checked; both values are stored as set.
	 */
	private int hour;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}
}
