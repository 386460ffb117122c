package com.veldatec.renohero;

/** A main trade category: its name and the inclusive range of its sub categories in job_type. */
public class JobMainClass {
	public String mainName = "";
	public int fromIdx = 0;
	public int toIdx = 0;
}
