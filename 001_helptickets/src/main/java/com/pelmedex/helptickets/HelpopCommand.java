/*
 * Handles /helpop and its aliases eac, amsg, eamsg and ehelpop for any sender holding
 * helptickets.create. It only replies with the translated command.helpop.message text. HelpTickets
 * builds one instance and registers it only when override_helpop is true.
 */
package com.pelmedex.helptickets;

import com.pelmedex.utils.collect.ConcurrentArrayList;
import com.pelmedex.utils.command.BaseCommand;
import com.pelmedex.utils.command.CommandType;
import com.pelmedex.utils.command.exceptions.CommandException;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class HelpopCommand extends BaseCommand<CommandSender> {

	public HelpopCommand(Plugin plugin) {
		super(plugin);
	}

	@Override
	public String getCommandName() {
		return "helpop";
	}

	@Override
	public String[] getCommandAliases() {
		return new String[]{ "eac", "amsg", "eamsg", "ehelpop" };
	}

	@Override
	public CommandType getCommandType() {
		return CommandType.ANY;
	}

	@Override
	public String[] getCommandDescription() {
		return new String[]{ "Help tickets" };
	}

	@Override
	public String[] getCommandUsage() {
		return new String[]{ "/<command>" };
	}

	@Override
	public String getCommandPermission() {
		return "helptickets.create";
	}

	@Override
	public String[] exec(CommandSender sender, String label, ConcurrentArrayList<String> args) throws CommandException {
		return new String[]{
				HelpTickets.getInstance().getLanguage().getCapitalized("command.helpop.message", ChatColor.AQUA)
		};
	}

}
