/*
 * Drives a DisplayObjective through adding, editing, removing and scrolling lines, and checks the
 * board's entries and scores after each update.
 */
package com.pelmedex.utils.bukkit.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.junit.jupiter.api.Test;

class SidebarTest {

    @Test
    void updateSetsResetsKeepsDuplicatesApartAndScrolls() {
        Scoreboard board = new ScoreboardManager().getNewScoreboard();
        DisplayObjective sidebar = new DisplayObjective(board, "side", "Side");
        Objective objective = board.getObjective("side");
        // Two lines with the same text; the second appears as ChatColor.RESET + "a", so each is a
        // separate scoreboard entry.
        DisplayLine first = new DisplayLine("a"), duplicate = new DisplayLine("a");
        sidebar.appendLine(first);
        sidebar.appendLine(duplicate);
        sidebar.update();
        assertEquals(Set.of("a", ChatColor.RESET + "a"), board.getEntries());
        assertEquals(11, objective.getScore("a").getScore());

        first.setText("b");
        sidebar.update();
        // Editing the first line replaces its entry, while the duplicate keeps its reset-prefixed
        // entry.
        assertEquals(Set.of("b", ChatColor.RESET + "a"), board.getEntries());
        sidebar.removeLine(duplicate);
        sidebar.update();
        assertEquals(Set.of("b"), board.getEntries());

        // With "b" plus these fifteen lines there are sixteen, and the update with scroll rate 1
        // shows fifteen of them, leaving "b" out.
        for (int i = 1; i <= 15; i++) sidebar.appendLine(new DisplayLine("line " + i));
        sidebar.setScrollRate(1);
        sidebar.update();
        assertEquals(15, board.getEntries().size());
        assertFalse(board.getEntries().contains("b"));
        assertEquals(24, objective.getScore("line 1").getScore());
        assertEquals(10, objective.getScore("line 15").getScore());
    }
}
