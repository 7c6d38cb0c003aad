package com.fenlerel.f.contract;

/**
 * One entry of a paged store: its type and text.
 */
public class PageEntry {

	public int type;

	public String text;
}
