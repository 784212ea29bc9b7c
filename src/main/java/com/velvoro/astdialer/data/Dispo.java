package com.velvoro.astdialer.data;

import java.util.ArrayList;

/**
 * One disposition of a campaign: its name, its code and its callback flag (1 = a callback time is
 * needed), with the sub-dispositions under it.
 */
public class Dispo {

	private String disponame;
	private int dispocode;
	private int dispocallback;
	private ArrayList<Dispo> subDispo = new ArrayList<Dispo>();

	public Dispo(String disponame, int dispocode, int dispocallback) {
		this.disponame = disponame;
		this.dispocode = dispocode;
		this.dispocallback = dispocallback;
	}

	public String getDisponame() {
		return disponame;
	}

	public int getDispocode() {
		return dispocode;
	}

	public int getDispocallback() {
		return dispocallback;
	}

	public ArrayList<Dispo> getSubDispo() {
		return subDispo;
	}
}
