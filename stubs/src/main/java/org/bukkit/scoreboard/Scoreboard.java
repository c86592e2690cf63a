/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Scoreboard {
    final Map<String, Objective> objectives = new HashMap<>();

    public synchronized Objective registerNewObjective(String name, String criteria) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective objective = new Objective(this, name);
        objectives.put(name, objective);
        return objective;
    }

    public synchronized Objective getObjective(String name) {
        return objectives.get(name);
    }

    /** Removes the entry's score from every objective. */
    public synchronized void resetScores(String entry) {
        for (Objective objective : objectives.values()) objective.scores.remove(entry);
    }

    /** Every entry that has a score in some objective. */
    public synchronized Set<String> getEntries() {
        Set<String> entries = new TreeSet<>();
        for (Objective objective : objectives.values()) entries.addAll(objective.scores.keySet());
        return entries;
    }
}
