/*
 * Binds one Scoreboard, either given or newly made by the server's scoreboard manager, to a list
 * of objectives. The list is protected so the handler's repeating task can lock it and call update
 * on each objective.
 */
package com.pelmedex.utils.bukkit.scoreboard;

import java.util.LinkedList;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Scoreboard;

public class ScoreboardDisplay {

	private final Scoreboard scoreboard;
	
	protected final LinkedList<DisplayObjective> objectives = new LinkedList<DisplayObjective>();
	
	public ScoreboardDisplay(Scoreboard scoreboard) {
		this.scoreboard = scoreboard;
	}
	
	public ScoreboardDisplay() {
		this.scoreboard = Bukkit.getServer().getScoreboardManager().getNewScoreboard();
	}

	public Scoreboard getScoreboard() {
		return scoreboard;
	}
	
	public void addObjective(DisplayObjective objective) {
		synchronized (objectives) {
			objectives.add(objective);
		}
	}
	
	public void removeObjective(DisplayObjective objective) throws IllegalStateException {
		synchronized (objectives) {
			objectives.remove(objective);
		}
	}
}
