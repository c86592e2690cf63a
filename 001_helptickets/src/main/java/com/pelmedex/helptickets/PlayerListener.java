/*
 * Keeps the web_users.can_manage column in step with each player's helptickets.web.manage
 * permission, rewriting it on join and on quit; on join it first runs ReminderTask for that
 * player. An SQLException is printed and does not stop the event.
 */
package com.pelmedex.helptickets;

import com.pelmedex.utils.command.PermissionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

	@EventHandler
	public void onLogin(PlayerJoinEvent event) {
		ReminderTask.run(event.getPlayer(), false);

		try {
			updateCanManage(event.getPlayer());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@EventHandler
	public void onLogout(PlayerQuitEvent event) {
		try {
			updateCanManage(event.getPlayer());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The UUID is written in lower-case hyphenated form, and only an existing web_users row for it
	 * changes, since UPDATE adds no row. The work runs on the thread that fires the event.
	 */
	private void updateCanManage(final Player player) throws SQLException {
		try (Connection connection = HelpTickets.getDataSource().getConnection();
				 PreparedStatement statement = connection.prepareStatement(
			 "UPDATE `web_users` SET `can_manage`=? WHERE `player_uuid`=?"
		 )) {
			statement.setBoolean(1, PermissionUtils.hasPermission(player, "helptickets.web.manage"));
			statement.setString(2, player.getUniqueId().toString().toLowerCase());
			statement.executeUpdate();
		}
	}

}
