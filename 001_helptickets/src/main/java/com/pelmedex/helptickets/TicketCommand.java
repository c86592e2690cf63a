/*
 * Implements the ticket chat command for players, the console and command blocks. exec does no
 * work itself: it schedules an AsyncWrapper whose exec matches the first argument against
 * localized subcommand names, runs the first branch that matches, and returns reply lines.
 * AsyncWrapper.run colors and sends those lines, or sends the message of a thrown
 * CommandException. Branches load and save tickets through Ticket's static methods and share
 * parseTicketId, setTicketStatus and setAssignee. A SQLException from any branch becomes a
 * database error line, and any subcommand that matches nothing produces the usage text.
 */
package com.pelmedex.helptickets;

import static com.pelmedex.helptickets.HelpTickets.formatMessage;
import static com.pelmedex.helptickets.Utils.UUID_PATTERN;

import com.pelmedex.helptickets.HelpTickets.Language;
import com.pelmedex.helptickets.ticket.Ticket;
import com.pelmedex.helptickets.ticket.Ticket.Action;
import com.pelmedex.helptickets.ticket.Ticket.LogEntry;
import com.pelmedex.helptickets.ticket.Ticket.Priority;
import com.pelmedex.helptickets.ticket.Ticket.Status;
import com.pelmedex.helptickets.ticket.TicketManager;
import com.pelmedex.helptickets.upgraders.DBUpgrader;
import com.pelmedex.utils.collect.ConcurrentArrayList;
import com.pelmedex.utils.command.BaseCommand;
import com.pelmedex.utils.command.CommandType;
import com.pelmedex.utils.command.PermissionUtils;
import com.pelmedex.utils.command.exceptions.CommandException;
import com.pelmedex.utils.command.exceptions.ConsoleOnlyException;
import com.pelmedex.utils.command.exceptions.InvalidArgumentException;
import com.pelmedex.utils.command.exceptions.NoPermissionException;
import com.pelmedex.utils.command.exceptions.PlayerOnlyException;
import com.pelmedex.utils.command.exceptions.TooFewArgumentsException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/**
 * Command handler whose subcommand words, replies and errors all come from the plugin's Language,
 * so renaming a subcommand only needs a language change.
 */
public class TicketCommand extends BaseCommand<CommandSender> {
	protected TicketCommand(HelpTickets plugin) {
		super(plugin);
	}

	@Override
	public String getCommandName() {
		// The command name is read from the language on each call instead of being fixed, so it
		// follows whatever language is loaded.
		return HelpTickets.getInstance().getLanguage().get("command.ticket");
	}

	@Override
	public String[] getCommandAliases() {
		return null;
	}

	@Override
	public CommandType getCommandType() {
		// CommandType.ANY admits players, the console and command blocks; branches that need a
		// specific sender type check it themselves.
		return CommandType.ANY;
	}

	@Override
	public String[] getCommandDescription() {
		return new String[] { HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.description") };
	}

	@Override
	public String[] getCommandUsage() {
		Language language = HelpTickets.getInstance().getLanguage();

		// The format indexes let one localized word fill several slots: in the list and archive
		// lines, %2$s is both the bare page argument and the -page option name, and %7$s is the
		// player placeholder for both the creator and assignee options.
		return new String[] {
				String.format("/<command> %1$s <%2$s>", language.get("command.ticket.create"), language.get("ticket.arg.message")),
				String.format("/<command> %1$s <%2$s>", language.get("command.ticket.view"), language.get("ticket.arg.id")),
				String.format("/<command> %1$s <%2$s> [%3$s]", language.get("command.ticket.comments"), language.get("ticket.arg.id"), language.get("ticket.arg.page")),
				String.format("/<command> %1$s <%2$s> [%3$s]", language.get("command.ticket.actions"), language.get("ticket.arg.id"), language.get("ticket.arg.page")),
				String.format("/<command> %1$s <%2$s>", language.get("command.ticket.teleport"), language.get("ticket.arg.id")),
				String.format("/<command> %1$s <%2$s> <%3$s>", language.get("command.ticket.priority"), language.get("ticket.arg.id"), language.get("priority.name")),
				String.format("/<command> %1$s <%2$s> [%3$s]", language.get("command.ticket.claim"), language.get("ticket.arg.id"), language.get("ticket.arg.comment")),
				String.format("/<command> %1$s <%2$s> <%3$s> [%4$s]", language.get("command.ticket.assign"), language.get("ticket.arg.id"), language.get("player.name"), language.get("ticket.arg.comment")),
				String.format("/<command> %1$s <%2$s> [%3$s]", language.get("command.ticket.abandon"), language.get("ticket.arg.id"), language.get("ticket.arg.comment")),
				String.format("/<command> %1$s <%2$s> [%3$s]", language.get("command.ticket.close"), language.get("ticket.arg.id"), language.get("ticket.arg.comment")),
				String.format("/<command> %1$s <%2$s> [%3$s]", language.get("command.ticket.cancel"), language.get("ticket.arg.id"), language.get("ticket.arg.comment")),
				String.format("/<command> %1$s <%2$s> [%3$s]", language.get("command.ticket.resolve"), language.get("ticket.arg.id"), language.get("ticket.arg.comment")),
				String.format("/<command> %1$s <%2$s> [%3$s]", language.get("command.ticket.open"), language.get("ticket.arg.id"), language.get("ticket.arg.comment")),
				String.format("/<command> %1$s <%2$s> <%3$s>", language.get("command.ticket.comment"), language.get("ticket.arg.id"),language.get("ticket.arg.comment")),
				String.format("/<command> %1$s [%2$s] [-%3$s:<%3$s>] [-%4$s:<%5$s>] [-%6$s:<%7$s>] [-%8$s:<%7$s>] [-%2$s:<%2$s>]", language.get("command.ticket.list"), language.get("ticket.arg.page"), language.get("priority.name"), language.get("ticket.arg.contains"), language.get("ticket.arg.phrase"), language.get("ticket.arg.creator"), language.get("player.name"), language.get("ticket.arg.assignee")),
				String.format("/<command> %1$s [%2$s] [-%3$s:<%3$s>] [-%4$s:<%5$s>] [-%6$s:<%7$s>] [-%8$s:<%7$s>] [-%2$s:<%2$s>]", language.get("command.ticket.archive"), language.get("ticket.arg.page"), language.get("priority.name"), language.get("ticket.arg.contains"), language.get("ticket.arg.phrase"), language.get("ticket.arg.creator"), language.get("player.name"), language.get("ticket.arg.assignee")),
				String.format("/<command> %1$s", language.get("command.ticket.reload"))
		};
	}

	@Override
	public String getCommandPermission() {
		// Base permission for the whole command; viewing, commenting, closing, cancelling and
		// resolving add no further node for a ticket's own creator, while managing actions check
		// helptickets.manage per branch.
		return "helptickets.create";
	}

	/**
	 * Returns an empty array at once and does the real work on an async scheduler task, so
	 * database access never blocks the caller's thread; the replies reach the sender later through
	 * AsyncWrapper.run.
	 */
	@Override
	public String[] exec(final CommandSender sender, final String label, final ConcurrentArrayList<String> args) throws CommandException {
		final Language language = HelpTickets.getInstance().getLanguage();
		// Color stripping depends on the sender: players read strip_ingame_colors and default to
		// false, everyone else reads strip_console_colors and defaults to true.
		final boolean strip_colors = HelpTickets.getInstance().getJsonConfig().getNode(sender instanceof Player ? "strip_ingame_colors" : "strip_console_colors", boolean.class, !(sender instanceof Player));

		getPlugin().getServer().getScheduler().scheduleAsyncDelayedTask(getPlugin(), new AsyncWrapper(sender, label, args) {
			// Dispatcher run on the async thread; each branch either returns reply lines or throws
			// a CommandException, and control only reaches the usage line at the end when no
			// subcommand name matched.
			@Override
			public String[] exec(final CommandSender sender, String label, ConcurrentArrayList<String> args) throws CommandException {
				try {
					// Reload is tested before the operational check so that a plugin in a
					// non-operational state can still be reloaded by someone holding
					// helptickets.reload.
					if (checkSubcommand(language.get("command.ticket.reload"), args)) {
						if (sender.hasPermission("helptickets.reload")) {
							HelpTickets.getInstance().reload();
							return new String[] { language.getCapitalized("command.ticket.reload.message") };
						} else {
							throw new NoPermissionException("helptickets.reload");
						}
					}

					// Every subcommand below this point needs the plugin to be operational;
					// otherwise only a red notice is returned and no ticket is touched.
					if (!HelpTickets.getInstance().isOperational()) {
						return new String[] { ChatColor.RED + language.getCapitalized("command.ticket.not_operational") };
					}

					if (checkSubcommand(language.get("command.ticket.create"), args)) {
						// At least one word of message is required; all remaining arguments are
						// joined with single spaces, and trim drops the trailing space the loop
						// leaves.
						if (args.size() == 0) throw new TooFewArgumentsException();

						StringBuilder builder = new StringBuilder();
						for (String arg : args) builder.append(arg).append(' ');

						// Only players supply a creator UUID; console and command-block tickets
						// have a null creator, so later creator-only checks and notifications
						// never match them.
						UUID uuid = sender instanceof Player ? ((Player)sender).getUniqueId() : null;
						// The ticket location is the player's position, or the block's location
						// for a command block, or null for the console, which later makes teleport
						// report that the ticket has no location.
						LocationWrapper location = sender instanceof Player ? new LocationWrapper(((Player) sender).getLocation()) : (sender instanceof BlockCommandSender ? new LocationWrapper(((BlockCommandSender)sender).getBlock().getLocation()) : null);
						String message = builder.toString().trim();

						Ticket ticket = Ticket.newTicket(uuid, location, message);
						Ticket.saveTicket(ticket);

						// Reset codes inside the localized text are swapped for aqua so that the
						// text after a reset keeps the broadcast's aqua color instead of falling
						// back to the default.
						String send_message = ChatColor.AQUA + String.format(language.getCapitalized("command.ticket.create.broadcast"), sender.getName(), ticket.getId()).replace(ChatColor.RESET.toString(), ChatColor.AQUA.toString());
						if (strip_colors) send_message = ChatColor.stripColor(send_message);
						// The creation notice goes only to the console sender; the creator
						// receives the separate reply below.
						getPlugin().getServer().getConsoleSender().sendMessage(formatMessage(send_message, strip_colors));

						return new String[] {
								String.format(language.getCapitalized("command.ticket.create.message", ChatColor.AQUA), ticket.getId())
						};
					}

					if (checkSubcommand(language.get("command.ticket.view"), args)) {
						if (args.size() < 1) throw new TooFewArgumentsException();

						// Ticket ids are taken from the first remaining argument and must parse to
						// a positive long, see parseTicketId.
						long id = parseTicketId(args.get(0));
						Ticket ticket = Ticket.loadTicket(id);
						if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
						// The creator check applies only to players; console and command-block
						// senders pass it, so they can view any ticket without the manage
						// permission.
						if (sender instanceof Player && !((Player)sender).getUniqueId().equals(ticket.getCreatorId()) && !PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");
						// When the creator reads their own ticket the notified flag is set and
						// saved once; staff viewing someone else's ticket leave the flag
						// unchanged.
						if (sender instanceof Player && ((Player)sender).getUniqueId().equals(ticket.getCreatorId()) && !ticket.hasCreatorBeenNotified()) {
							ticket.setCreatorNotified(true);
							Ticket.saveTicket(ticket);
						}

						return ticket.toChatString();
					}

					if (checkSubcommand(language.get("command.ticket.comments"), args)) {
						if (args.size() < 1) throw new TooFewArgumentsException();

						long id = parseTicketId(args.get(0));
						Ticket ticket = Ticket.loadTicket(id);
						if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
						if (sender instanceof Player && !((Player)sender).getUniqueId().equals(ticket.getCreatorId()) && !PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");

						// Works on a copy of the log so that dropping every non-comment entry does
						// not change the ticket's own list.
						LinkedList<LogEntry> entries = new LinkedList<LogEntry>(ticket.getLogEntries());
						for (Iterator<LogEntry> iterator = entries.iterator(); iterator.hasNext();) {
							LogEntry entry = iterator.next();
							if (entry.getAction() != Action.COMMENT) iterator.remove();
						}
						// An empty comment list returns a message before pagination, which keeps
						// total_pages from being zero and every valid page number from being out
						// of range.
						if (entries.isEmpty()) return new String[] { language.getCapitalized("command.ticket.comments.message.no_comments", ChatColor.AQUA) };

						// The optional second argument is a 1-based page; zero, negative or
						// non-numeric values all give the same invalid-page error through the
						// shared catch.
						int page = 1;
						if (args.size() > 1) {
							try {
								page = Integer.parseInt(args.get(1));
								if (page < 1) throw new NumberFormatException();
							} catch (NumberFormatException e) {
								throw new InvalidArgumentException(language.getCapitalized("command.ticket.error.invalid_page", ChatColor.RED));
							}
						}
						// Ceiling division by the page size of nine: 9 comments give (9+8)/9 = 1
						// page, 10 give 18/9 = 2 pages.
						int total_pages = (entries.size() + 8) / 9;
						if (page > total_pages) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.page_out_of_range", ChatColor.RED), total_pages));

						LinkedList<String> lines = new LinkedList<String>();
						lines.add(ChatColor.AQUA + "----------[" + String.format(language.getCapitalized("command.ticket.comments.message.header", ChatColor.YELLOW), ticket.getId(), page, total_pages) + ChatColor.AQUA + "]----------");

						// Page p covers indexes (p-1)*9 up to the smaller of p*9 and the entry
						// count; with 10 comments page 2 shows only index 9.
						for (int i = (page - 1) * 9; i < Math.min(((page - 1) * 9) + 9, entries.size()); i++) {
							LogEntry entry = entries.get(i);

							String line = ChatColor.YELLOW + entry.getValue();

							// The console's name in a line is wrapped in gold and then back to
							// yellow so that it stands out like player names do.
							String console_name = HelpTickets.getInstance().getServer().getConsoleSender().getName();
							line = ChatColor.GRAY + "[" + Utils.formatDatetime(entry.getPerformed()) + "] " + line.replaceAll(console_name, ChatColor.GOLD + console_name + ChatColor.YELLOW);
							// A fresh matcher is built after every replacement because the line
							// has changed; the loop ends once no UUID text is left, so each stored
							// UUID becomes the player's current name or the localized unknown
							// name.
							for (Matcher matcher = UUID_PATTERN.matcher(line); matcher.find(); matcher = UUID_PATTERN.matcher(line)) {
								UUID uuid = UUID.fromString(matcher.group());
								String name = Utils.getPlayerName(uuid);
								line = matcher.replaceFirst(ChatColor.GOLD + (name == null ? language.get("unknown.name") : name) + ChatColor.YELLOW);
							}
							lines.add(line);

						}

						return lines.toArray(new String[0]);
					}

					if (checkSubcommand(language.get("command.ticket.actions"), args)) {
						if (args.size() < 1) throw new TooFewArgumentsException();

						long id = parseTicketId(args.get(0));
						Ticket ticket = Ticket.loadTicket(id);
						if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
						if (sender instanceof Player && !((Player)sender).getUniqueId().equals(ticket.getCreatorId()) && !PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");
						// Unlike comments, the action log is paged over all entries, and an empty
						// log is answered before pagination for the same reason.
						if (ticket.getLogEntries().size() == 0) return new String[] { language.getCapitalized("command.ticket.actions.message.no_actions", ChatColor.AQUA) };

						int page = 1;
						if (args.size() > 1) {
							try {
								page = Integer.parseInt(args.get(1));
								if (page < 1) throw new NumberFormatException();
							} catch (NumberFormatException e) {
								throw new InvalidArgumentException(language.getCapitalized("command.ticket.error.invalid_page", ChatColor.RED));
							}
						}
						// Same nine-per-page ceiling division as the comments listing, applied to
						// the full log.
						int total_pages = (ticket.getLogEntries().size() + 8) / 9;
						if (page > total_pages) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.page_out_of_range", ChatColor.RED), total_pages));

						LinkedList<String> lines = new LinkedList<String>();
						lines.add(ChatColor.AQUA + "----------[" + String.format(language.getCapitalized("command.ticket.actions.message.header", ChatColor.YELLOW), ticket.getId(), page, total_pages) + ChatColor.AQUA + "]----------");

						// Each entry is rendered by action type; any action not named in the
						// switch leaves the line empty, and it still gets a timestamp prefix.
						for (int i = (page - 1) * 9; i < Math.min(((page - 1) * 9) + 9, ticket.getLogEntries().size()); i++) {
							LogEntry entry = ticket.getLogEntries().get(i);

							String line = "";
							switch (entry.getAction()) {
							case COMMENT:
								line = ChatColor.YELLOW + entry.getValue();
								break;
							case CHANGE_ASSIGNEE:
								// A null assignee value means the ticket was unassigned and is
								// shown as the localized nobody name in red.
								line = String.format(language.getCapitalized("command.ticket.actions.entry.assignee_changed", ChatColor.AQUA), entry.getValue() == null ? ChatColor.RED + language.get("nobody.name") : entry.getValue());
								break;
							case CHANGE_STATUS:
								// Status and priority entries store the enum's key as their value
								// and are rebuilt through get so that their color and localized
								// name can be shown.
								Status status = Status.get(entry.getValue());
								line = String.format(language.getCapitalized("command.ticket.actions.entry.status_changed", ChatColor.AQUA), status.getColor() + status.getLocalizedName());
								break;
							case CHANGE_PRIORITY:
								Priority priority = Priority.get(entry.getValue());
								line = String.format(language.getCapitalized("command.ticket.actions.entry.priority_changed", ChatColor.AQUA), priority.getColor() + priority.getLocalizedName());
								break;
							}

							String console_name = HelpTickets.getInstance().getServer().getConsoleSender().getName();
							line = ChatColor.GRAY + "[" + Utils.formatDatetime(entry.getPerformed()) + "] " + line.replaceAll(console_name, ChatColor.GOLD + console_name + ChatColor.YELLOW);
							for (Matcher matcher = UUID_PATTERN.matcher(line); matcher.find(); matcher = UUID_PATTERN.matcher(line)) {
								UUID uuid = UUID.fromString(matcher.group());
								String name = Utils.getPlayerName(uuid);
								line = matcher.replaceFirst(ChatColor.GOLD + (name == null ? language.get("unknown.name") : name) + ChatColor.YELLOW);
							}
							lines.add(line);
						}

						return lines.toArray(new String[0]);
					}

					// Changing priority needs the manage permission before any argument is
					// checked, and both the id and the priority name must be given.
					if (checkSubcommand(language.get("command.ticket.priority"), args)) {
						if (!PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");
						if (args.size() < 2) throw new TooFewArgumentsException();

						long id = parseTicketId(args.get(0));
						Ticket ticket = Ticket.loadTicket(id);
						if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
						// The priority argument is upper-cased before lookup, so input is
						// case-insensitive; a null result means the name is unknown, and the error
						// lists every priority.
						Priority priority = Priority.get(args.get(1).toUpperCase());
						if (priority == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.unknown_priority", ChatColor.RED), args.get(1), Arrays.toString(Priority.values())));

						ticket.setPriority(priority);
						Ticket.saveTicket(ticket);

						return new String[] {
								String.format(language.getCapitalized("command.ticket.priority.message", ChatColor.AQUA), ticket.getId(), priority.getColor() + priority.getLocalizedName())
						};
					}

					// Teleport checks the permission first, then requires a player sender, because
					// only a player can be moved.
					if (checkSubcommand(language.get("command.ticket.teleport"), args)) {
						if (!PermissionUtils.hasPermission(sender, "helptickets.teleport"))
							throw new NoPermissionException("helptickets.teleport");
						if (!(sender instanceof Player)) throw new PlayerOnlyException();
						if (args.size() < 1) throw new TooFewArgumentsException();

						long id = parseTicketId(args.get(0));
						Ticket ticket = Ticket.loadTicket(id);
						if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
						// A player without manage permission may only teleport to tickets they
						// created themselves.
						if (!((Player)sender).getUniqueId().equals(ticket.getCreatorId()) && !PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");

						final LocationWrapper location = ticket.getLocation();
						// A ticket made from the console has no location, and a saved world may no
						// longer be loaded; both cases return a red message instead of
						// teleporting.
						if (location == null) return new String[] { language.getCapitalized("command.ticket.teleport.no_location", ChatColor.RED) };
						if (!location.worldExists()) return new String[] { language.getCapitalized("command.ticket.teleport.no_world", ChatColor.RED) };

						// Bukkit expects entity changes such as teleport on the main server
						// thread, so the move is scheduled back there while the reply is returned
						// from the async task at once.
						getPlugin().getServer().getScheduler().scheduleSyncDelayedTask(getPlugin(), new Runnable() {
							@Override
							public void run() {
								((Player)sender).teleport(location.toLocation(), TeleportCause.PLUGIN);

							}
						});
						return new String[] {
								String.format(language.getCapitalized("command.ticket.teleport.message", ChatColor.AQUA), ticket.getId())
						};
					}

					// Claiming assigns the ticket to the sender by name, so it is limited to
					// players with manage permission.
					if (checkSubcommand(language.get("command.ticket.claim"), args)) {
						if (!PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");
						if (!(sender instanceof Player)) throw new PlayerOnlyException();
						if (args.size() < 1) throw new TooFewArgumentsException();

						return setAssignee(args.get(0), sender.getName());
					}

					// Assigning needs an id and a player name; any comment words after them are
					// not read by this branch.
					if (checkSubcommand(language.get("command.ticket.assign"), args)) {
						if (!PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");
						if (args.size() < 2) throw new TooFewArgumentsException();

						String[] lines = setAssignee(args.get(0), args.get(1));
						// The assignee is told only when online under exactly that name;
						// setAssignee has already rejected names of players who never joined.
						Player assignee = getPlugin().getServer().getPlayer(args.get(1));
						if (assignee != null) {
							String send_message = language.getCapitalized("command.ticket.assign.message.other", ChatColor.AQUA);
							if (strip_colors) send_message = ChatColor.stripColor(send_message);
							assignee.sendMessage(formatMessage(send_message, strip_colors));
						}

						return lines;
					}

					// Abandon clears the assignee by passing null, which setAssignee turns into an
					// OPEN status.
					if (checkSubcommand(language.get("command.ticket.abandon"), args)) {
						if (!PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");
						if (args.size() < 1) throw new TooFewArgumentsException();

						return setAssignee(args.get(0), null);
					}

					if (checkSubcommand(language.get("command.ticket.comment"), args)) {
						// Two arguments are needed: the ticket id and at least one word of
						// comment.
						if (args.size() < 2) throw new TooFewArgumentsException();

						// The id is removed rather than read so that the loop below joins only the
						// comment words.
						long id = parseTicketId(args.remove(0));

						StringBuilder builder = new StringBuilder();
						for (String arg : args) builder.append(arg).append(' ');

						Ticket ticket = Ticket.loadTicket(id);
						if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
						if (sender instanceof Player && !((Player)sender).getUniqueId().equals(ticket.getCreatorId()) && !PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");
						switch (ticket.getStatus()) {
						case OPEN:
						case IN_PROGRESS:
							// Players are recorded by UUID so that listings later show their
							// current name through UUID_PATTERN; other senders are stored by name,
							// which the console-name highlighting then picks up.
							String sname = sender instanceof Player ? ((Player)sender).getUniqueId().toString() : sender.getName();
							ticket.addComment(sname + ": " + builder.toString());
							Ticket.saveTicket(ticket);

							// getPlayer returns null for an offline creator, and for a
							// console-made ticket the creator id is null as well; in both cases no
							// notice is sent.
							Player creator = getPlugin().getServer().getPlayer(ticket.getCreatorId());
							if (creator != null) {
								String send_message = String.format(language.getCapitalized("command.ticket.updated.message1", ChatColor.AQUA), ticket.getId());
								if (strip_colors) send_message = ChatColor.stripColor(send_message);
								creator.sendMessage(formatMessage(send_message, strip_colors));
								send_message = String.format(language.getCapitalized("command.ticket.updated.message2", ChatColor.AQUA), ticket.getId());
								if (strip_colors) send_message = ChatColor.stripColor(send_message);
								creator.sendMessage(formatMessage(send_message, strip_colors));
							}

							return new String[] {
									String.format(language.getCapitalized("command.ticket.comment.message", ChatColor.AQUA), ticket.getId())
							};
						// Comments are only accepted on OPEN or IN_PROGRESS tickets; any other
						// status throws with the ticket's colored status name.
						default:
							throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.invalid_state"), ticket.getId(), ticket.getStatus().getColor() + ticket.getStatus().getLocalizedName()));
						}
					}

					// The ticket is loaded here only to check ownership; args.get keeps the id in
					// place because setTicketStatus removes it and loads the ticket again.
					if (checkSubcommand(language.get("command.ticket.close"), args)) {
						if (args.isEmpty()) throw new TooFewArgumentsException();

						long id = parseTicketId(args.get(0));
						Ticket ticket = Ticket.loadTicket(id);
						if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
						if (sender instanceof Player && !((Player)sender).getUniqueId().equals(ticket.getCreatorId()) && !PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");

						// Closing sets CLOSED whatever the current status is, since
						// setTicketStatus checks no prior state.
						return setTicketStatus(sender.getName(), args, Status.CLOSED);
					}

					// Cancel follows the same ownership rule and flow as close, ending in
					// CANCELLED.
					if (checkSubcommand(language.get("command.ticket.cancel"), args)) {
						if (args.isEmpty()) throw new TooFewArgumentsException();

						long id = parseTicketId(args.get(0));
						Ticket ticket = Ticket.loadTicket(id);
						if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
						if (sender instanceof Player && !((Player)sender).getUniqueId().equals(ticket.getCreatorId()) && !PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");

						return setTicketStatus(sender.getName(), args, Status.CANCELLED);
					}

					// Resolve follows the same ownership rule and flow as close, ending in
					// RESOLVED.
					if (checkSubcommand(language.get("command.ticket.resolve"), args)) {
						if (args.isEmpty()) throw new TooFewArgumentsException();

						long id = parseTicketId(args.get(0));
						Ticket ticket = Ticket.loadTicket(id);
						if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
						if (sender instanceof Player && !((Player)sender).getUniqueId().equals(ticket.getCreatorId()) && !PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");

						return setTicketStatus(sender.getName(), args, Status.RESOLVED);
					}

					// Reopening is for managers only and has no ownership check; a missing id is
					// reported by setTicketStatus.
					if (checkSubcommand(language.get("command.ticket.open"), args)) {
						if (!PermissionUtils.hasPermission(sender, "helptickets.manage"))
							throw new NoPermissionException("helptickets.manage");

						return setTicketStatus(sender.getName(), args, Status.OPEN);
					}

					if (checkSubcommand(language.get("command.ticket.list"), args)) {
						if (!PermissionUtils.hasPermission(sender, "helptickets.create"))
							throw new NoPermissionException("helptickets.create");

						// Pre-parser hack
						try {
							// A leading bare number is rewritten as a page option so that the
							// options parser sees it; for example "3 -priority:high" becomes
							// "-page:3 -priority:high" when the page word is "page". A non-numeric
							// first word is left as it is.
							if (args.size() > 0) {
								int page = Integer.parseInt(args.get(0));
								args.remove(0);
								args.add(0, "-" + language.get("ticket.arg.page") + ":" + page);
							}
						} catch (NumberFormatException e) {}

						StringBuilder builder = new StringBuilder();
						for (String arg : args) builder.append(arg).append(' ');

						// Options are read from the joined string with "-" as the prefix, and the
						// resulting Properties are keyed by the localized option names.
						OptionsParser parser = new OptionsParser("-");
						parser.parseOptions(builder.toString());
						Properties props = parser.getParsedOptions();

						// Players without manage permission are forced to list only their own
						// tickets: any creator option they gave is overwritten with their own
						// name.
						if (!PermissionUtils.hasPermission(sender, "helptickets.manage")) props.setProperty(language.get("ticket.arg.creator"), sender.getName());

						String creator_name = props.getProperty(language.get("ticket.arg.creator"), null);
						String assignee_name = props.getProperty(language.get("ticket.arg.assignee"), null);
						String phrase = props.getProperty(language.get("ticket.arg.contains"), null);
						String page_str = props.getProperty(language.get("ticket.arg.page"), null);
						Priority priority = null;
						String priority_name = props.getProperty(language.get("ticket.arg.priority"), null);
						try {
							// requireNonNull turns an unknown priority into an exception so that
							// the same catch reports it as an unknown priority.
							if (priority_name != null) priority = Objects.requireNonNull(Priority.get(priority_name.toUpperCase()));
						} catch (Exception e) {
							throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.unknown_priority", ChatColor.RED), priority_name, Arrays.toString(Priority.values())));
						}

						UUID creator_id = null;
						UUID assignee_id = null;
						Integer page = 1;

						if (creator_name != null) {
							OfflinePlayer o_player = getPlugin().getServer().getOfflinePlayer(creator_name);
							// A creator or assignee name must belong to a player the server has
							// seen before; otherwise an unknown-player error is thrown instead of
							// listing nothing.
							if (!o_player.hasPlayedBefore()) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_player"), creator_name));
							creator_id = o_player.getUniqueId();
						}
						if (assignee_name != null) {
							OfflinePlayer o_player = getPlugin().getServer().getOfflinePlayer(assignee_name);
							if (!o_player.hasPlayedBefore()) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_player"), assignee_name));
							assignee_id = o_player.getUniqueId();
						}
						// The page defaults to 1; a non-numeric page option gives the page-too-low
						// error, and the number is passed on without a lower bound check here.
						if (page_str != null) {
							try {
								page = Integer.parseInt(page_str);
							} catch (NumberFormatException e) {
								throw new InvalidArgumentException(language.get("command.ticket.error.page_too_low", ChatColor.RED));
							}
						}

						// Filtering, paging and formatting of the listing are left to
						// TicketManager; null filters are passed through as null.
						return TicketManager.listActiveTickets(creator_id, assignee_id, phrase, page, priority);
					}

					// Same option handling as the list branch, but it asks TicketManager for
					// archived tickets instead of active ones.
					if (checkSubcommand(language.get("command.ticket.archive"), args)) {
						if (!PermissionUtils.hasPermission(sender, "helptickets.create"))
							throw new NoPermissionException("helptickets.create");

						// Pre-parser hack
						try {
							if (args.size() > 0) {
								int page = Integer.parseInt(args.get(0));
								args.remove(0);
								args.add(0, "-" + language.get("ticket.arg.page") + ":" + page);
							}
						} catch (NumberFormatException e) {}

						StringBuilder builder = new StringBuilder();
						for (String arg : args) builder.append(arg).append(' ');

						OptionsParser parser = new OptionsParser("-");
						parser.parseOptions(builder.toString());
						Properties props = parser.getParsedOptions();

						// As in list, non-managers can only see their own archived tickets.
						if (!PermissionUtils.hasPermission(sender, "helptickets.manage")) props.setProperty(language.get("ticket.arg.creator"), sender.getName());

						String creator_name = props.getProperty(language.get("ticket.arg.creator"), null);
						String assignee_name = props.getProperty(language.get("ticket.arg.assignee"), null);
						String phrase = props.getProperty(language.get("ticket.arg.contains"), null);
						String page_str = props.getProperty(language.get("ticket.arg.page"), null);
						Priority priority = null;
						String priority_name = props.getProperty(language.get("ticket.arg.priority"), null);
						try {
							if (priority_name != null) priority = Objects.requireNonNull(Priority.get(priority_name.toUpperCase()));
						} catch (Exception e) {
							throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.unknown_priority", ChatColor.RED), priority_name, Arrays.toString(Priority.values())));
						}

						UUID creator_id = null;
						UUID assignee_id = null;
						Integer page = 1;

						if (creator_name != null) {
							OfflinePlayer o_player = getPlugin().getServer().getOfflinePlayer(creator_name);
							if (!o_player.hasPlayedBefore()) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_player", ChatColor.RED), creator_name));
							creator_id = o_player.getUniqueId();
						}
						if (assignee_name != null) {
							OfflinePlayer o_player = getPlugin().getServer().getOfflinePlayer(assignee_name);
							if (!o_player.hasPlayedBefore()) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_player", ChatColor.RED), assignee_name));
							assignee_id = o_player.getUniqueId();
						}
						if (page_str != null) {
							try {
								page = Integer.parseInt(page_str);
							} catch (NumberFormatException e) {
								throw new InvalidArgumentException(language.get("command.ticket.error.page_too_low", ChatColor.RED));
							}
						}

						// Any filters that were not given stay null when passed here, as in the
						// list branch.
						return TicketManager.listArchivedTickets(creator_id, assignee_id, phrase, page, priority);
					}

					// The schema subcommand does not appear in the usage text and is limited to
					// the console.
					if (checkSubcommand(language.get("command.ticket.schema"), args)) {
						if (!(sender instanceof ConsoleCommandSender)) throw new ConsoleOnlyException();
						if (args.isEmpty()) {
							// The capacity holds the three fixed lines plus one per upgrader.
							List<String> lines = new ArrayList<String>(HelpTickets.upgraders.length + 3);

							lines.add(language.getCapitalized("command.ticket.schema.message1", ChatColor.RED));
							lines.add(language.getCapitalized("command.ticket.schema.message2"));
							for (DBUpgrader upgrader : HelpTickets.upgraders)
								lines.add(ChatColor.GOLD + upgrader.getClass().getSimpleName());
							lines.add(String.format(language.getCapitalized("command.ticket.schema.message3"), label, language.get("command.ticket.schema"), language.get("ticket.arg.schema")));

							return lines.toArray(new String[0]);
						} else {
							// With an argument, the first upgrader whose simple class name equals
							// it, ignoring case, is run; when none matches, a no-schema message
							// naming the input is returned.
							String upgrader_name = args.remove(0);
							for (DBUpgrader upgrader : HelpTickets.upgraders) {
								if (upgrader.getClass().getSimpleName().equalsIgnoreCase(upgrader_name)) {
									// The start notice is sent directly because the returned lines
									// only arrive after upgrade has finished.
									sender.sendMessage(formatMessage(String.format(language.getCapitalized("command.ticket.schema.message4"), upgrader.getClass().getSimpleName()), strip_colors));
									// The upgrade gets the plugin's data source, the use_mysql
									// flag (default false) and the configured database name, which
									// may be null.
									upgrader.upgrade(HelpTickets.getDataSource(), HelpTickets.getInstance().getJsonConfig().getNode("use_mysql", boolean.class, false), HelpTickets.getInstance().getJsonConfig().getNode("db.name", String.class, null));
									return new String[] { language.getCapitalized("command.ticket.schema.message5") };
								}
							}
							return new String[] { String.format(language.getCapitalized("command.ticket.schema.no_schema", ChatColor.RED), upgrader_name) };
						}
					}
				} catch (SQLException e) {
					// Any database failure in a branch is printed to the server log and answered
					// with a generic red database error, not with a CommandException.
					e.printStackTrace();
					return new String[] { language.getCapitalized("database_error_message", ChatColor.RED) };
				}

				// Reached when no subcommand name matched, including an empty argument list; the
				// usage text is shown with the label the sender actually typed.
				return new String[] { getUsage().replace("<command>", label) };
			}
		});

		return new String[0];
	}

	/**
	 * Shared by close, cancel, resolve and open: it removes the id from args, turns any remaining
	 * words into a comment prefixed with the actor's name, and saves the new status; for example
	 * "5 fixed it" by the console stores "<console name>: fixed it".
	 */
	private String[] setTicketStatus(String name, ConcurrentArrayList<String> args, Status status) throws CommandException, SQLException {
		Language language = HelpTickets.getInstance().getLanguage();
		if (args.size() < 1) throw new TooFewArgumentsException();

		// Removing the id leaves only comment words in args; the caller's earlier get had left it
		// in place for this.
		String id_string = args.remove(0);
		String comment = null;
		if (args.size() > 0) {
			StringBuilder builder = new StringBuilder(name).append(": ");
			for (String arg : args) builder.append(arg).append(' ');
			comment = builder.toString().trim();
		}

		long id = parseTicketId(id_string);
		Ticket ticket = Ticket.loadTicket(id);
		if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
		// The comment is added before the status change, so it is logged before the status entry.
		if (comment != null) ticket.addComment(comment);
		ticket.setStatus(status);
		Ticket.saveTicket(ticket);

		// Only an online creator is notified; the two update messages name the ticket id.
		Player creator = getPlugin().getServer().getPlayer(ticket.getCreatorId());
		if (creator != null) {
			// The creator is always a player here, so only the in-game strip setting matters, with
			// false as its default.
			boolean strip_colors = HelpTickets.getInstance().getJsonConfig().getNode("strip_ingame_colors", boolean.class, false);
			String send_message = String.format(language.getCapitalized("command.ticket.updated.message1", ChatColor.AQUA), ticket.getId());
			if (strip_colors) send_message = ChatColor.stripColor(send_message);
			creator.sendMessage(formatMessage(send_message, strip_colors));
			send_message = String.format(language.getCapitalized("command.ticket.updated.message2", ChatColor.AQUA), ticket.getId());
			if (strip_colors) send_message = ChatColor.stripColor(send_message);
			creator.sendMessage(formatMessage(send_message, strip_colors));
		}

		return new String[] {
				String.format(language.getCapitalized("command.ticket.status.message", ChatColor.AQUA), id, status.getColor() + status.getLocalizedName())
		};
	}

	/**
	 * Converts the id argument to a positive long; "0", "-4" and "abc" all give the localized
	 * invalid-id error instead of a raw NumberFormatException.
	 */
	private long parseTicketId(String id_string) throws CommandException {
		try {
			long id = Long.parseLong(id_string);
			if (id < 1) throw new NumberFormatException();
			return id;
		} catch (NumberFormatException e) {
			throw new InvalidArgumentException(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.invalid_ticket_id", ChatColor.RED));
		}
	}

	/**
	 * Sets or clears a ticket's assignee. A non-null name must belong to a player who has joined
	 * before, and it is replaced by the stored name so that the reply shows the server's spelling.
	 */
	private String[] setAssignee(String id_str, String name) throws SQLException, CommandException {
		Language language = HelpTickets.getInstance().getLanguage();
		long id = parseTicketId(id_str);
		UUID uuid = null;

		if (name != null) {
			OfflinePlayer o_player = getPlugin().getServer().getOfflinePlayer(name);
			if (!o_player.hasPlayedBefore()) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_player", ChatColor.RED), name));
			uuid = o_player.getUniqueId();
			// The canonical name is used only in the reply; the ticket itself stores the UUID.
			name = o_player.getName();
		}
		Ticket ticket = Ticket.loadTicket(id);
		if (ticket == null) throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.no_ticket", ChatColor.RED), id));
		// Assignment is only allowed while the ticket is OPEN or IN_PROGRESS; closed, cancelled or
		// resolved tickets throw an invalid-state error.
		switch (ticket.getStatus()) {
		case OPEN:
		case IN_PROGRESS:
			ticket.setAssigneeId(uuid);
			// Status follows the assignee: assigning someone moves the ticket to IN_PROGRESS, and
			// clearing the assignee puts it back to OPEN.
			ticket.setStatus(uuid == null ? Status.OPEN : Status.IN_PROGRESS);
			Ticket.saveTicket(ticket);
			Player creator = getPlugin().getServer().getPlayer(ticket.getCreatorId());
			if (creator != null) {
				boolean strip_colors = HelpTickets.getInstance().getJsonConfig().getNode("strip_ingame_colors", boolean.class, false);
				String send_message = String.format(language.getCapitalized("command.ticket.updated.message1", ChatColor.AQUA), ticket.getId());
				if (strip_colors) send_message = ChatColor.stripColor(send_message);
				creator.sendMessage(formatMessage(send_message, strip_colors));
				send_message = String.format(language.getCapitalized("command.ticket.updated.message2", ChatColor.AQUA), ticket.getId());
				if (strip_colors) send_message = ChatColor.stripColor(send_message);
				creator.sendMessage(formatMessage(send_message, strip_colors));
			}

			// Different replies for unassigning and assigning; only the assigning one names the
			// player.
			if (uuid == null) return new String[] {
					String.format(language.getCapitalized("command.ticket.unassign.message", ChatColor.AQUA), id)
			};
			return new String[] {
					String.format(language.getCapitalized("command.ticket.assign.message", ChatColor.AQUA), id, name)
			};
		default:
			throw new InvalidArgumentException(String.format(language.getCapitalized("command.ticket.error.invalid_state", ChatColor.RED), ticket.getId(), ticket.getStatus().getColor() + ticket.getStatus().getLocalizedName()));
		}
	}

	/**
	 * Runnable that carries the sender, label and arguments into a scheduler task and sends the
	 * outcome of the subclass's exec back to the sender.
	 */
	public static abstract class AsyncWrapper implements Runnable {
		private final CommandSender sender;
		private final String label;
		private final ConcurrentArrayList<String> args;

		public AsyncWrapper(CommandSender sender, String label, ConcurrentArrayList<String> args) {
			this.sender = sender;
			this.label = label;
			this.args = args;
		}

		/**
		 * Final so that every subclass gets the same sending behavior and overrides only exec.
		 */
		@Override
		public final void run() {
			// The strip setting is read again on the async thread with the same sender-dependent
			// key and default as the outer exec.
			boolean strip_colors = HelpTickets.getInstance().getJsonConfig().getNode(sender instanceof Player ? "strip_ingame_colors" : "strip_console_colors", boolean.class, !(sender instanceof Player));

			try {
				String[] result = exec(sender, label, args);
				// A null result sends nothing; otherwise each line is sent as its own message,
				// prefixed with aqua, which is then stripped along with other codes when the
				// setting is on.
				if (result != null) for (int line = 0; line < result.length; line++) {
					String message = ChatColor.AQUA + result[line];
					if (strip_colors) message = ChatColor.stripColor(message);
					sender.sendMessage(formatMessage(message, strip_colors));
				}
			} catch (CommandException e) {
				sender.sendMessage(ChatColor.RED + e.getMessage());
			}
		}

		/**
		 * Runs the command work on the scheduler thread and returns the lines to send; throwing a
		 * CommandException sends its message instead.
		 */
		public abstract String[] exec(final CommandSender sender, String label, ConcurrentArrayList<String> args) throws CommandException;
	}
}
