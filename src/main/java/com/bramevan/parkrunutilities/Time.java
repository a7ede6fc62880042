package com.bramevan.parkrunutilities;

/**
 * Holds one position, its time text and its selected flag. None of them can be changed after
 * construction.
 */
public class Time {

	// VARIABLES
	private String position;
	private String time;
	private int selected;

	// CONSTRUCTOR - STORE ALL THE INFO
	public Time(String position, String time, int selected) {
		this.position = position;
		this.time = time;
		this.selected = selected;
	}

	// RETURNS THE VALUES
	public String getPosition() {
		return position;
	}

	public String getTime() {
		return time;
	}

	public int getSelected() {
		return selected;
	}

}
