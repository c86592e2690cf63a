/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.scoreboard;

/** One entry's score in one objective. */
public class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public int getScore() {
        synchronized (objective.getScoreboard()) {
            Integer score = objective.scores.get(entry);
            return score == null ? 0 : score;
        }
    }

    public void setScore(int score) {
        synchronized (objective.getScoreboard()) {
            objective.scores.put(entry, score);
        }
    }
}
