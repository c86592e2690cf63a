/*
 * Checks that a static color animation puts each node's color before the character at its index.
 * It also checks that scrolling moves the first visible character to the end while a leading color
 * code stays in front.
 */
package com.pelmedex.utils.bukkit.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.md_5.bungee.api.ChatColor;

import org.junit.jupiter.api.Test;

class AnimationTest {

    @Test
    void colorsAndScrollingKeepLeadingCodes() {
        final StaticColorAnimation colors = new StaticColorAnimation();
        colors.addColor(new ColorNode(ChatColor.RED, 0));
        colors.addColor(new ColorNode(ChatColor.BOLD, 1));
        assertEquals(ChatColor.RED + "a" + ChatColor.BOLD + "b", colors.stepAnimation("ab"));

        final ScrollingAnimation scrolling = new ScrollingAnimation();
        String line = scrolling.applyAnimation("\u00A7aHello");
        assertEquals("\u00A7aelloH", line);
        // Four more steps make five for the five-letter word, which brings it back to its start.
        for (int i = 1; i < 5; i++) {
            line = scrolling.applyAnimation(line);
        }
        assertEquals("\u00A7aHello", line);
    }
}
