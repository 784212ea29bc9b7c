/*
 * Immutable holder of five strings that carries one row from a cursor to LeadListAdapter.
 */
package com.velvoro.astdialer.classes;

/**
 * One row of the lead and callback lists.
 */
public class Lead {

	private String name;
	private String number;
	/**
	 * Holds the call start time or, in the callback list, the callback time.
	 */
	private String starttime;
	private String connected;
	private String duration;

	public Lead(String name, String number, String starttime, String connected, String duration) {
		this.name = name;
		this.number = number;
		this.starttime = starttime;
		this.connected = connected;
		this.duration = duration;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getStarttime() {
		return starttime;
	}

	public String getConnected() {
		return connected;
	}

	public String getDuration() {
		return duration;
	}
}
