/*
 * Records which client brand each player reports through plugin messages. The map is keyed by
 * player UUID. Entries are created on first lookup, including for messages on channels other than
 * MC|Brand. The static checks compare a brand against three fixed names, ignoring case.
 */
package com.pelmedex.helptickets.channels;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class ForgeMessageListener implements PluginMessageListener {

	/**
	 * Written without synchronization by both message handling and getClientMods.
	 */
	private HashMap<UUID, ClientMods> client_mods = new HashMap<UUID, ClientMods>();

	@Override
	public void onPluginMessageReceived(String channel, Player player, byte[] message) {
		ClientMods client = getClientMods(player.getUniqueId());
		switch (channel) {
			case "MC|Brand":
				// A protocol string: its length as a VarInt, whose bytes other than the last have
				// the high bit set, then UTF-8. The result replaces the "vanilla" default.
				int start = 0;
				while ((message[start++] & 0x80) != 0);
				// For example, the bytes 5 f o r g e have a length byte with the high bit clear,
				// so start becomes 1 and the brand is "forge".
				client.brand = new String(message, start, message.length - start, StandardCharsets.UTF_8);
				break;
		}
	}

	public class ClientMods {
		private UUID player_id;
		/**
		 * Kept unless an MC|Brand message arrives for this player.
		 */
		private String brand = "vanilla";

		public ClientMods(UUID player_id) {
			this.player_id = player_id;
		}

		public UUID getPlayerId() {
			return player_id;
		}

		public String getBrand() {
			return brand;
		}

		public boolean isVanilla() {
			return ForgeMessageListener.isVanilla(brand);
		}

		public boolean isForge() {
			return ForgeMessageListener.isForge(brand);
		}

		public boolean isLiteLoader() {
			return ForgeMessageListener.isLiteLoader(brand);
		}
	}

	/**
	 * Returns the existing entry or stores a new one, so repeated calls for the same UUID share a
	 * single object.
	 */
	public ClientMods getClientMods(UUID player_id) {
		if (client_mods.containsKey(player_id)) {
			return client_mods.get(player_id);
		}
		ClientMods client = new ClientMods(player_id);
		client_mods.put(player_id, client);
		return client;
	}

	public static boolean isVanilla(String brand) {
		return brand.equalsIgnoreCase("vanilla");
	}

	public static boolean isForge(String brand) {
		// Matches only this exact comma-joined text, ignoring case, so "forge" alone does not
		// count.
		return brand.equalsIgnoreCase("fml,forge");
	}

	public static boolean isLiteLoader(String brand) {
		return brand.equalsIgnoreCase("liteloader");
	}
}
