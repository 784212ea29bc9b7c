package com.velvoro.astdialer.classes;

/**
 * A message from the organisation to its agents.
 */
public class OrgMsg {

	private String msg;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
