/*
 * Keeps an ordered list of lines for one sidebar objective and turns it into scores each time
 * update is called. Adding, inserting, setting and removing only change the lists under their
 * locks. Removed lines wait in removed_lines until update resets their last shown entries; then
 * changed visible lines are reset and every visible line is scored again. checkPrefix keeps each
 * line's prefix plus text distinct, since equal strings would share one score.
 */
package com.pelmedex.utils.bukkit.scoreboard;

import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class DisplayObjective {

	private final Objective objective;
	private final LinkedList<DisplayLine> removed_lines = new LinkedList<DisplayLine>(),
										  lines = new LinkedList<DisplayLine>();
	
	private String display_name;
	
	/**
	 * scroll_count counts update calls since the last rotation; scroll_rate is how many calls must
	 * pass before the next one.
	 */
	private int scroll_count = 0, scroll_rate = 20;
	
	public DisplayObjective(Scoreboard scoreboard, String name, String display_name) {
		this.objective = scoreboard.registerNewObjective(name, "dummy");
		objective.setDisplaySlot(DisplaySlot.SIDEBAR);
		objective.setDisplayName(display_name);
		this.display_name = display_name;
	}
	
	public void releaseScoreboard() throws IllegalStateException {
		objective.unregister();
	}
	
	public int getScrollRate() throws IllegalStateException {
		// The result is discarded; the call throws IllegalStateException once the objective is
		// unregistered, so the later steps never run.
		objective.isModifiable();
		return scroll_rate;
	}
	
	public void setScrollRate(int scroll_rate) throws IllegalStateException {
		objective.isModifiable();
		this.scroll_rate = scroll_rate;
	}

	public String getDisplayName() throws IllegalStateException {
		objective.isModifiable();
		return display_name;
	}

	public void setDisplayName(String display_name) throws IllegalStateException, IllegalArgumentException {
		objective.setDisplayName(display_name);
		this.display_name = display_name;
	}

	public void appendLine(DisplayLine line) throws IndexOutOfBoundsException, IllegalStateException {
		objective.isModifiable();
		checkPrefix(line);
		synchronized (lines) {
			lines.add(line);
		}
	}

	public void prependLine(DisplayLine line) throws IndexOutOfBoundsException, IllegalStateException {
		objective.isModifiable();
		checkPrefix(line);
		insertLine(0, line);
	}
	
	public void insertLine(int index, DisplayLine line) throws IndexOutOfBoundsException, IllegalStateException {
		objective.isModifiable();
		checkPrefix(line);
		synchronized (lines) {
			lines.add(index, line);
		}
	}
	
	public void setLine(int index, DisplayLine line) throws IndexOutOfBoundsException, IllegalStateException {
		objective.isModifiable();
		removeLine(index);
		checkPrefix(line);
		insertLine(index, line);
	}
	
	public void clearLines() throws IllegalStateException {
		objective.isModifiable();
		synchronized (lines) {
			synchronized (removed_lines) {
				removed_lines.addAll(lines);
				lines.clear();
			}
		}
	}
	
	/**
	 * Compares the full shown string with every other line, by identity. On a match it puts one
	 * more RESET code in front of the prefix and checks again, so it stops once the string is
	 * unique. Example: with one "Hi" line already listed, a new "Hi" becomes RESET+"Hi", and a
	 * third becomes RESET+RESET+"Hi".
	 */
	private void checkPrefix(DisplayLine line) throws IllegalStateException {
		objective.isModifiable();
		DisplayLine match = null;
		synchronized (lines) {
			for (DisplayLine check : lines) {
				if (!check.equals(line)) {
					if ((check.getPrefix() + check.getText()).equals(line.getPrefix() + line.getText())) {
						match = check;
						break;
					}
				}
			}
		}
		if (match != null) {
			line.setPrefix(ChatColor.RESET + line.getPrefix());
			checkPrefix(line);
		}
	}
	
	public DisplayLine removeLine(int index) throws IndexOutOfBoundsException, IllegalStateException {
		objective.isModifiable();
		DisplayLine line;
		synchronized (lines) {
			line = lines.remove(index);
		}
		// The prefix is cleared, but getLastPrefix still returns the one shown, which update uses
		// to reset the old entry.
		line.setPrefix("");
		synchronized (removed_lines) {
			removed_lines.add(line);
		}
		return line;
	}
	
	public boolean removeLine(DisplayLine line) throws IllegalStateException {
		objective.isModifiable();
		boolean removed;
		synchronized (lines) {
			removed = lines.remove(line);
		}
		line.setPrefix("");
		if (removed) {
			synchronized (removed_lines) {
				removed_lines.add(line);
			}
		}
		return removed;
	}
	
	public List<DisplayLine> getLines() throws IllegalStateException {
		objective.isModifiable();
		synchronized (lines) {
			return ImmutableList.copyOf(lines);
		}
	}
	
	public void update() throws IllegalStateException {
		objective.isModifiable();
		synchronized (removed_lines) {
			// Resets by last prefix and last text, the string actually on the sidebar, not the
			// current one.
			if (!removed_lines.isEmpty()) {
				for (DisplayLine removed_line : removed_lines)
					objective.getScoreboard().resetScores(removed_line.getLastPrefix() + removed_line.getLastText());
				removed_lines.clear();
			}
		}
		synchronized (lines) {
			if (!lines.isEmpty()) {
				if (lines.size() > 15) {
					scroll_count++;
					// Example: with 17 lines and scroll_rate 20, the twentieth call moves the top
					// line to the end and resets its entry. The former second line then becomes
					// the top.
					if (scroll_count >= scroll_rate) {
						scroll_count = 0;
						DisplayLine shifted = lines.removeFirst();
						objective.getScoreboard().resetScores(shifted.getLastPrefix() + shifted.getLastText());
						lines.addLast(shifted);
					}
				}
				int limit = Math.min(lines.size(), 15);
				for (int i = 0; i < limit; i++) {
					DisplayLine line = lines.get(i);
					// Checked again on each update, so a line whose text changed after it was
					// added does not collide with another line.
					checkPrefix(line);
					if (line.needsUpdate()) {
						// The old string must be reset before confirming, since after confirming,
						// the last values equal the new ones.
						objective.getScoreboard().resetScores(line.getLastPrefix() + line.getLastText());
						line.confirmLastText();
						line.confirmLastPrefix();
					}
				}
				// Set after every reset, and on every update, so new lines show, scrolled lines move
				// and a reset string that another line now shows stays. Higher scores show higher on
				// the sidebar. For 15 lines, the top line gets 24 and the bottom line gets 10.
				for (int i = 0; i < limit; i++) {
					DisplayLine line = lines.get(i);
					objective.getScore(line.getPrefix() + line.getText()).setScore(limit + 9 - i);
				}
			}
		}
	}
}
