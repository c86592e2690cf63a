package com.pelmedex.helptickets;

import com.google.gson.Gson;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * A ticket's location by world name, so it can be stored as JSON and outlive the world.
 */
public class LocationWrapper {

	private static final Gson gson = new Gson();

	private final String world;
	private final double x, y, z;
	private final float yaw, pitch;

	public LocationWrapper(Location location) {
		this.world = location.getWorld().getName();
		this.x = location.getX();
		this.y = location.getY();
		this.z = location.getZ();
		this.yaw = location.getYaw();
		this.pitch = location.getPitch();
	}

	public boolean worldExists() {
		return Bukkit.getServer().getWorld(world) != null;
	}

	public Location toLocation() {
		return new Location(Bukkit.getServer().getWorld(world), x, y, z, yaw, pitch);
	}

	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }

	/**
	 * Null (a ticket from the console has no location) stays null.
	 */
	public static String toJson(LocationWrapper location) {
		return location == null ? null : gson.toJson(location);
	}

	public static LocationWrapper fromJson(String json) {
		return json == null ? null : gson.fromJson(json, LocationWrapper.class);
	}
}
