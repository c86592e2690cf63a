/*
 * Holds a sidebar line's current text and prefix next to the last values confirmed as shown, so
 * the objective can reset the old scoreboard entry before it shows the new one.
 */
package com.pelmedex.utils.bukkit.scoreboard;

import java.util.LinkedList;

public class DisplayLine {

	private final LinkedList<LineAnimation> animations = new LinkedList<LineAnimation>();
	
	private String last_text, text;
	
	private String last_prefix = "", prefix = "";
	
	public DisplayLine(String text) {
		this.text = text;
		last_text = text;
	}

	protected void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	protected String getLastPrefix() {
		return last_prefix;
	}

	protected String getPrefix() {
		return prefix;
	}
	
	protected String getLastText() {
		return last_text;
	}

	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	protected void confirmLastPrefix() {
		last_prefix = prefix;
	}
	
	protected void confirmLastText() {
		last_text = text;
	}
	
	/**
	 * False right after construction, since last_text starts equal to text and both prefixes start
	 * empty.
	 */
	public boolean needsUpdate() {
		return !last_text.equals(text) || !last_prefix.equals(prefix);
	}
}
