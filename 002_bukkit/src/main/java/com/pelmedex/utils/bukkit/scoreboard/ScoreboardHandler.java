/*
 * Keeps a static registry of displays. Once delegated to an enabled plugin, it runs a repeating
 * server task that calls update on every objective of every registered display. Registering and
 * removing lock the same list the task iterates, so they wait while a pass runs.
 */
package com.pelmedex.utils.bukkit.scoreboard;

import java.util.LinkedList;

import org.bukkit.plugin.Plugin;

public class ScoreboardHandler {

	private static final LinkedList<ScoreboardDisplay> displays = new LinkedList<ScoreboardDisplay>();
	
	private static ScoreboardTask animation_task;
	
	public static void delegateScoreboardAnimation(Plugin plugin) {
		if (!plugin.isEnabled()) {
			plugin.getLogger().warning("Cannot delegate scoreboard animation to disabled plugin");
			return;
		}
		// Only the first successful call schedules a task; later calls log and return.
		if (animation_task != null) {
			plugin.getLogger().info("Scoreboard animation has already been delegated");
			return;
		}
		animation_task = new ScoreboardTask();
		// Delay 0 and a period of 1 tick make updates run every server tick, so a scroll_rate of
		// 20 means 20 ticks per rotation.
		plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, animation_task, 0L, 1L);
	}
	
	private static class ScoreboardTask implements Runnable {
		@Override
		public void run() {
			synchronized (displays) {
				for (ScoreboardDisplay display : displays) {
					synchronized (display.objectives) {
						for (DisplayObjective objective : display.objectives)
							objective.update();
					}
				}
			}
		}
	}

	public static void registerDisplay(ScoreboardDisplay display) {
		synchronized (displays) {
			displays.add(display);
		}
	}
	
	public static void removeDisplay(ScoreboardDisplay display) {
		synchronized (displays) {
			displays.remove(display);
		}
	}
}
