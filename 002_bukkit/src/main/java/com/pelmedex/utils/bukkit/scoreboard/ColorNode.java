/*
 * Pairs a chat color with the sorted character positions where it applies. A null color becomes
 * RESET, and an empty position list becomes position 0.
 */
package com.pelmedex.utils.bukkit.scoreboard;

import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;

public class ColorNode {
	
	private ChatColor color;
	private int[] indices;
	
	public ColorNode(ChatColor color, int... indices) {
		setColor(color);
		setIndices(indices);
	}

	public ChatColor getColor() {
		return color;
	}

	public void setColor(ChatColor color) {
		if (color == null)
			color = ChatColor.RESET;
		this.color = color;
	}

	public int[] getIndices() {
		return indices;
	}

	public void setIndices(int... indices) {
		if (indices.length == 0)
			indices = new int[] {0};
		// Sorts the caller's array in place and keeps that same array.
		Arrays.sort(indices);
		this.indices = indices;
	}
}
