/*
 * Holds one node of a tree of started-task records. The constructor stores each value and the
 * parent link unchanged, while the child list starts empty and must be filled by the caller.
 * getChildren returns that live list itself, not a copy, so adding to it changes the tree.
 */
package com.lanvovik.apapoc.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the STC tree: the root, a system, or a started task (STC) of that system.
 */
public class StcModel {

	public int counter;
	public String stcid;
	public String jobname;
	public String spxgname;
	public String systemname;
	public String version;
	public String dtstart;
	public String tmstart;
	public String dsnhlq;
	public StcModel parent;
	public List<StcModel> child = new ArrayList<StcModel>();

	public StcModel(int counter, String stcid, String jobname, String spxgname, String systemname,
			String version, String dtstart, String tmstart, String dsnhlq, StcModel parent) {
		this.counter = counter;
		this.stcid = stcid;
		this.jobname = jobname;
		this.spxgname = spxgname;
		this.systemname = systemname;
		this.version = version;
		this.dtstart = dtstart;
		this.tmstart = tmstart;
		this.dsnhlq = dsnhlq;
		this.parent = parent;
	}

	public List<StcModel> getChildren() {
		return child;
	}
}
