package com.pelmedex.utils.command;

import com.pelmedex.utils.collect.ConcurrentArrayList;
import com.pelmedex.utils.command.exceptions.CommandException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Base class for commands
 * 
 */
public abstract class BaseCommand<T extends CommandSender> extends Command implements PluginIdentifiableCommand {
    private final Plugin plugin;

    /**
     * Command's constructor needs a name before this object is set up, so a placeholder
     * "<SimpleName>:tmp" is passed and then replaced by setName. The getters are called during
     * construction, before subclass fields are initialized, so they must not depend on those
     * fields.
     */
    protected BaseCommand(Plugin plugin) {
        super(plugin.getClass().getSimpleName() + ":tmp");
        this.plugin = plugin;
        setName(this.getCommandName());
        this.setAliases(this.getCommandAliases() == null ? new ArrayList<String>() : Arrays.asList(this.getCommandAliases()));
        this.setDescription(String.join("\n", this.getCommandDescription()));
        this.setUsage(String.join("\n", this.getCommandUsage()));
        this.setPermission(this.getCommandPermission());
        this.setPermissionMessage(this.getCommandPermissionMessage());
    }

    /**
     * Gets the primary command name
     * @return The primary command name
     */
    public abstract String getCommandName();

    /**
     * Gets the command aliases
     * @return The command aliases, or null for none
     */
    public abstract String[] getCommandAliases();

    /**
     * Gets the CommandType that defines who can exec this command
     * @return The CommandType that defines who can exec this command
     */
    public abstract CommandType getCommandType();

    /**
     * Gets the command description
     * @return The command description, a line an element
     */
    public abstract String[] getCommandDescription();

    /**
     * Gets the command usage info
     * @return The command usage info, a line an element
     */
    public abstract String[] getCommandUsage();

    /**
     * Gets the permission needed to exec this command
     * @return The permission needed to exec this command
     */
    public abstract String getCommandPermission();

    /**
     * Gets the permission message. Returns null for none.
     * @return The permission message. Returns null for none.
     */
    public String getCommandPermissionMessage() {
        return null;
    }

    /**
     * Executes the given command
     *
     * @param sender Sender who performed the command
     * @param commandLabel   Alias of the command which was used
     * @param args           Passed command arguments
     * @return String array containing command output, if any
     * @throws CommandException Its message is sent to the sender in red
     */
    public abstract String[] exec(T sender, String commandLabel, ConcurrentArrayList<String> args) throws CommandException;

    /**
     * Checks run in order: sender type, then permission, then exec. The cast to T is unchecked, so
     * T must match the senders getCommandType admits, and ANY admits every sender. A
     * CommandException from exec is sent to the sender in red.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Determine if the sender is allowed to exec this command
        switch (this.getCommandType()) {
            case CONSOLE:
                if (!(sender instanceof ConsoleCommandSender)) {
                    sender.sendMessage(ChatColor.RED + "This command is console-only");
                    return true;
                }
                break;
            case PLAYER:
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "This command is player-only");
                    return true;
                }
                break;
            // Locatable senders are players and command blocks; the console is refused.
            case LOCATABLE:
                if (!(sender instanceof Player) && !(sender instanceof BlockCommandSender)) {
                    sender.sendMessage(ChatColor.RED + "This command is locatable-only");
                    return true;
                }
                break;
            case BLOCK:
                if (!(sender instanceof BlockCommandSender)) {
                    sender.sendMessage(ChatColor.RED + "This command is block-only");
                    return true;
                }
                break;
            default:
                break;
        }

        // Determine if the sender is authorized to exec this command
        if (!PermissionUtils.hasPermission(sender, this.getPermission())) {
            // A null message sends the default text, an empty message sends nothing, and any other
            // message is sent line by line with "<permission>" replaced.
            if (this.getPermissionMessage() == null) {
                sender.sendMessage(ChatColor.RED +
                        "I'm sorry, but you do not have permission to perform this command. " +
                        "Please contact the server administrators if you believe that this is in error.");
            }
            else if (this.getPermissionMessage().length() != 0) {
                for (String line : this.getPermissionMessage().replace("<permission>", this.getPermission()).split("\n")) {
                    sender.sendMessage(line);
                }
            }
            // Always true, so Bukkit never prints the usage text; refusals are reported by the
            // messages above.
            return true;
        }

        // Exec the command
        try {
            sender.sendMessage(this.exec((T) sender, commandLabel, new ConcurrentArrayList<String>(args)));
        } catch (CommandException e) {
            sender.sendMessage(ChatColor.RED + e.getMessage());
        }
        return true;
    }

    @Override
    public Plugin getPlugin() {
        return this.plugin;
    }

    /**
     * Splits on dots or whitespace and matches the leading args ignoring case. Example:
     * "give.item" against [GIVE, item, 5] matches and leaves args as [5]. On a mismatch or too few
     * args, args is left unchanged.
     */
    protected static synchronized boolean checkSubcommand(String subcommand, ConcurrentArrayList<String> args) {
        String[] path = subcommand.split("[\\.\\s]");
        if (args.size() < path.length) { return false; }
        int i;
        for (i = 0; i < path.length; i++) {
            if (!path[i].equalsIgnoreCase(args.get(i))) {
                return false;
            }
        }
        // Copy the remaining arguments before clearing, since subList is only a view
        List<String> tmp = new ArrayList<String>(args.subList(i, args.size()));
        args.clear();
        args.addAll(tmp);
        return true;
    }
}
