/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Objective {
    final Map<String, Integer> scores = new HashMap<>();
    private final String name;
    private Scoreboard scoreboard;
    private String display_name;
    private DisplaySlot slot;

    Objective(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.display_name = name;
    }

    /** Throws IllegalStateException once the objective is unregistered. */
    public boolean isModifiable() {
        getScoreboard();
        return true;
    }

    public Scoreboard getScoreboard() {
        if (scoreboard == null) throw new IllegalStateException("Unregistered scoreboard component");
        return scoreboard;
    }

    public void unregister() {
        synchronized (getScoreboard()) {
            scoreboard.objectives.remove(name);
        }
        scoreboard = null;
    }

    public void setDisplayName(String display_name) { getScoreboard(); this.display_name = display_name; }
    public void setDisplaySlot(DisplaySlot slot) { getScoreboard(); this.slot = slot; }

    public Score getScore(String entry) {
        getScoreboard();
        return new Score(this, entry);
    }
}
