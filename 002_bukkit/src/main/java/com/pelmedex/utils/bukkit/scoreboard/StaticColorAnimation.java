/*
 * Colors text by inserting chat color codes before single characters, using color nodes that each
 * name positions in the text. The nodes are not changed by a step, so each step returns the same
 * result for the same text.
 */
package com.pelmedex.utils.bukkit.scoreboard;

import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

public class StaticColorAnimation implements LineAnimation {

	private final LinkedList<ColorNode> colors = new LinkedList<ColorNode>(); 
	
	@Override
	public String stepAnimation(String base) {
		StringBuilder builder = new StringBuilder();
		char[] chars = base.toCharArray();
		// Example: nodes (RED, 0, 2) and (BOLD, 0) on "abc" give RED BOLD a b RED c. Positions
		// past the end of the text are ignored.
		for (int i = 0; i < chars.length; i++) {
			for (ChatColor color : getChatColorsAtIndex(i))
				builder.append(color);
			builder.append(chars[i]);
		}
		return builder.toString();
	}

	public void addColor(ColorNode color) {
		synchronized (colors) {
			colors.add(color);
		}
	}

	public void removeColor(ColorNode color) {
		synchronized (colors) {
			colors.remove(color);
		}
	}
	
	public List<ColorNode> getColors() {
		synchronized (colors) {
			return ImmutableList.copyOf(colors);
		}
	}

	public LinkedList<ColorNode> getColorsAtIndex(int index) {
		LinkedList<ColorNode> applicable_colors = new LinkedList<ColorNode>();
		synchronized (colors) {
			// A node whose indices repeat the position is added once for each repeat.
			for (ColorNode node : colors)
				for (int color_index : node.getIndices())
					if (color_index == index)
						applicable_colors.add(node);
		}
		return applicable_colors;
	}
	
	public LinkedList<ChatColor> getChatColorsAtIndex(int index) {
		LinkedList<ChatColor> applicable_colors = new LinkedList<ChatColor>();
		synchronized (colors) {
			// A color named by several nodes at one position is added only once, in node order.
			for (ColorNode node : colors)
				for (int color_index : node.getIndices())
					if (color_index == index && !applicable_colors.contains(node.getColor()))
						applicable_colors.add(node.getColor());
		}
		return applicable_colors;
	}
}
