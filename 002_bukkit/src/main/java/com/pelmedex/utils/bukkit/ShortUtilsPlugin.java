/*
 * Enables the library's shared services when the server loads it: an update check, scoreboard
 * animation and late command registration, plus a join listener that expands known wildcard
 * permissions for each joining player.
 */
package com.pelmedex.utils.bukkit;

import com.pelmedex.utils.SpigotPluginUpdater;
import com.pelmedex.utils.command.CommandRegister;
import com.pelmedex.utils.command.PermissionUtils;
import com.pelmedex.utils.bukkit.scoreboard.ScoreboardHandler;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin that enables the library's shared features
 *
 */
public class ShortUtilsPlugin extends JavaPlugin implements Listener
{
	public void onEnable(){
		new SpigotPluginUpdater(this, 14127);
		ScoreboardHandler.delegateScoreboardAnimation(this);
		CommandRegister.delegateLateRegistration(this);
		// Registers this object as its own listener; without it the join handler below is never
		// called.
		this.getServer().getPluginManager().registerEvents(this, this);
	}
	
	/**
	 * MONITOR handlers run after every other priority.
	 */
	@EventHandler(priority=EventPriority.MONITOR)
	public void join(PlayerJoinEvent e){
		PermissionUtils.explodeKnownWildcardPermissions(e.getPlayer());
	}
}
