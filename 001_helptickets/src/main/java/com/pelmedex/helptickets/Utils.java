package com.pelmedex.helptickets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Various Utilities
 */
public class Utils {

	/**
	 * Matches only the dashed 8-4-4-4-12 hex form. The pattern has no anchors, so find() also
	 * matches it inside longer text.
	 */
	public static final Pattern UUID_PATTERN = Pattern.compile("[a-fA-F0-9]{8}-([a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}");

	// Cache of resolved player names
	private final static HashMap<UUID, String> player_names = new HashMap<UUID, String>();

	/**
	 * Get the username of a particular UUID
	 * @param uuid The UUID
	 * @return The player's username
	 */
	public static String getPlayerName(UUID uuid) {
		// Only non-null names are cached, so a failed lookup is retried on every call.
		if (player_names.containsKey(uuid)) {
			return player_names.get(uuid);
		}
		String name = null;

		// The local server record is tried first. Players who never joined here are looked up on
		// the web.
		OfflinePlayer player = Bukkit.getServer().getOfflinePlayer(uuid);
		if (player.hasPlayedBefore()) {
			name = player.getName();
		}

		if (name == null) {
			try {
				// This endpoint expects the UUID without dashes.
				HttpURLConnection connection = (HttpURLConnection)new URL("https://api.mojang.com/user/profiles/" + uuid.toString().replace("-", "") + "/names").openConnection();
				connection.setRequestProperty("User-Agent", HelpTickets.getInstance().getName());
				connection.setRequestMethod("GET");
				try (InputStream in = connection.getInputStream()) {
					try (InputStreamReader reader = new InputStreamReader(in)) {
						// parse the json and extract the most recent name
						JsonElement element = new JsonParser().parse(reader);
						if (element instanceof JsonArray) {
							// The original name has no changedToAt and counts as 0, so it is taken
							// unless a later change follows it.
							long latest_changedtoat = 0;
							JsonArray array = element.getAsJsonArray();
							for (int i = 0; i < array.size(); i++) {
								JsonElement raw_name_history = array.get(i);
								if (raw_name_history instanceof JsonObject) {
									JsonObject name_history = raw_name_history.getAsJsonObject();
									long changedtoat = name_history.has("changedToAt") ? name_history.get("changedToAt").getAsLong() : 0;
									if (name == null || changedtoat > latest_changedtoat) {
										latest_changedtoat = changedtoat;
										name = name_history.get("name").getAsString();
									}
								}
							}
						}
					}
				}
			} catch (IOException e) {
				// A network or HTTP error leaves name null, and null is returned.
				e.printStackTrace();
			}
		}
		if (name != null) {
			player_names.put(uuid, name);
		}
		return name;
	}

	/**
	 * Format a date according to configuration preferences
	 * @param date the date
	 * @return The formatted date string
	 */
	public static String formatDate(Date date) {
		// A new formatter is built on each call from the configured pattern. An invalid pattern
		// makes the SimpleDateFormat constructor throw IllegalArgumentException.
		String raw_format = HelpTickets.getInstance().getJsonConfig().getNode("date_format", String.class, "MM/dd/yyyy");
		SimpleDateFormat date_format = new SimpleDateFormat(raw_format);
		return date_format.format(date);
	}

	/**
	 * Format a time according to configuration preferences
	 * @param date the time
	 * @return The formatted time string
	 */
	public static String formatTime(Date date) {
		String raw_format = HelpTickets.getInstance().getJsonConfig().getNode("time_format", String.class, "HH:mm:ss");
		SimpleDateFormat time_format = new SimpleDateFormat(raw_format);
		return time_format.format(date);
	}

	/**
	 * Format a datetime according to configuration preferences
	 * @param date the datetime
	 * @return The formatted datetime string
	 */
	public static String formatDatetime(Date date) {
		// Both patterns are joined with a space, e.g. "MM/dd/yyyy HH:mm:ss" by default.
		String raw_format = HelpTickets.getInstance().getJsonConfig().getNode("date_format", String.class, "MM/dd/yyyy") + " " +
				HelpTickets.getInstance().getJsonConfig().getNode("time_format", String.class, "HH:mm:ss");
		SimpleDateFormat datetime_format = new SimpleDateFormat(raw_format);
		return datetime_format.format(date);
	}
}
