/*
 * Contract for one animation step: turns given text into text to show.
 */
package com.pelmedex.utils.bukkit.scoreboard;

public interface LineAnimation {

	public abstract String stepAnimation(String text);
}
