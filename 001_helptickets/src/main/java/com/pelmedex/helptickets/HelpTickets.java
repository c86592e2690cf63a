/*
 * Bukkit plugin entry point that reads config.json and a translation file, opens either an SQLite
 * file or a pooled MySQL connection, runs the schema upgraders in array order, and registers
 * commands, a join/quit listener, Forge plugin channels and two repeating async tasks. onLoad runs
 * construct() and stores its result, and onEnable stops the plugin if that failed while SQLite is
 * selected. onDisable and reload() run destruct() first, which cancels tasks, unregisters commands
 * and channels, closes the data source and clears the static reference so the next construct() can
 * open it again. Other classes reach the plugin and the database through the static getInstance()
 * and getDataSource().
 */
package com.pelmedex.helptickets;

import com.pelmedex.helptickets.channels.ForgeMessageListener;
import com.pelmedex.helptickets.ticket.TicketManager;
import com.pelmedex.helptickets.upgraders.DBUpgrader;
import com.pelmedex.helptickets.upgraders.DBUpgrader_0_0;
import com.pelmedex.helptickets.upgraders.DBUpgrader_2_0;
import com.pelmedex.helptickets.upgraders.DBUpgrader_2_1;
import com.pelmedex.helptickets.upgraders.DBUpgrader_2_11;
import com.pelmedex.helptickets.upgraders.DBUpgrader_2_4;
import com.pelmedex.helptickets.upgraders.DBUpgrader_3_0;
import com.pelmedex.utils.SpigotPluginUpdater;
import com.pelmedex.utils.command.CommandRegister;
import com.pelmedex.utils.json.JsonConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class HelpTickets extends JavaPlugin {

	private final JsonConfig config = new JsonConfig(
			this,
			getDataFolder().toPath().resolve("config.json").toFile(),
			"config.json"
	);
	private Language language;
	/**
	 * Null until initializeSQLiteDatabase or initializeMySQLDatabase assigns it, and null again
	 * after destruct(). Both initializers refuse to run while it is non-null, so destruct() must
	 * come before any second construct().
	 */
	private static DataSource primary_data_source;
	/**
	 * Assigned in the constructor so static code such as formatMessage can reach the plugin.
	 */
	private static HelpTickets instance;

	/**
	 * ensureSQLiteTables and ensureMySQLTables check and apply these in array order, so each
	 * upgrader sees the schema left by those before it; a new step goes after the one it builds
	 * on.
	 */
	protected static final DBUpgrader[] upgraders = new DBUpgrader[] {
		new DBUpgrader_0_0(),
		new DBUpgrader_2_0(),
		new DBUpgrader_2_1(),
		new DBUpgrader_2_4(),
		new DBUpgrader_2_11(),
		new DBUpgrader_3_0()
	};

	private HelpopCommand helpop_command;
	private TicketCommand ticket_command;
	private final ForgeMessageListener forge_message_listener = new ForgeMessageListener();

	/**
	 * True only after construct() has returned true; onDisable sets it back to false.
	 */
	private boolean operational = false;

	public HelpTickets() {
		super();

		instance = this;
	}

	@Override
	public void onLoad() {
		// Runs before onEnable, so the Language, the commands and the database exist by the time
		// onEnable checks this flag.
		operational = this.construct();
	}

	@Override
	public void onEnable() {
		// setEnabled(false) in construct() does nothing while onLoad runs, so an SQLite failure
		// there disables the plugin here.
		if (!operational && !config.getNode("use_mysql", boolean.class, false)) {
			setEnabled(false);
			return;
		}
		// construct() already loaded the file during onLoad; this reads it again before the
		// enable-time settings are used.
		config.loadConfig();

		if (config.getNode("check_updates", boolean.class, true)) {
			// Skipped when check_updates is false; the updater object is not kept.
			new SpigotPluginUpdater(this, 37234);
		}

		getServer().getPluginManager().registerEvents(new PlayerListener(), this);
		// Only done on enable; reload() calls scheduleTasks() itself because destruct() cancels
		// every task.
		scheduleTasks();

		config.saveConfig();
	}

	private void scheduleTasks() {
		// The period is 5*60*20 = 6000 ticks, five minutes at 20 ticks per second, and the first
		// run is immediate; the task is async, so ArchiveRemover runs off the main server thread.
		getServer().getScheduler().scheduleAsyncRepeatingTask(this, new TicketManager.ArchiveRemover(), 0, 5 * 60 * 20);

		// The interval is in ticks and defaults to 6000 (five minutes). A value of 0 or below
		// schedules no reminders; otherwise the first run waits one full interval.
		long reminder_interval = config.getNode("reminder_interval", long.class, 5 * 60 * 20L);
		if (reminder_interval > 0) {
			getServer().getScheduler().scheduleAsyncRepeatingTask(this, new ReminderTask(), reminder_interval, reminder_interval);
		}
	}

	@Override
	public void onDisable() {
		destruct();
		operational = false;

		if (config.haveChangesBeenMade()) {
			config.saveConfig();
		}
	}

	/**
	 * Loads settings and the language, creates and registers commands, opens the database and
	 * registers Forge channels. It returns false when the database cannot be set up, and
	 * everything registered before that step stays registered.
	 */
	private boolean construct() {
		config.loadConfig();

		// Initialize Translations
		Path lang_dir = getDataFolder().toPath().resolve("languages");

		// For example, "de_DE" resolves to languages/de_DE.json in the data folder.
		String lang_name = config.getNode("language", String.class, "en_US");
		File lang_file = lang_dir.resolve(lang_name + ".json").toFile();

		//noinspection ResultOfMethodCallIgnored
		lang_file.getParentFile().mkdirs();

		if (!lang_file.exists()) {
			try {
				// getResourceAsStream gives null when no bundled /lang file exists; Files.copy
				// then throws, the catch sets lang_file to null, and the code below falls back to
				// en_US.
				Files.copy(HelpTickets.class.getResourceAsStream("/lang/" + lang_name + ".json"), lang_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				lang_file = null;
			}
		}

		JsonConfig lang_config;
		if (lang_file == null) {
			getLogger().warning("Missing translation file: " + lang_name + ".json");
			getLogger().warning("Defaulting to en_US");
			lang_file = lang_dir.resolve("en_US.json").toFile();
			// The fallback passes the bundled path lang/en_US.json to JsonConfig, while a file
			// that already existed is opened with the one-argument form.
			lang_config = new JsonConfig(this, lang_file, "lang/en_US.json");
		} else {
			lang_config = new JsonConfig(lang_file);
		}
		// A new Language is built on each construct(), so reload() drops all cached strings.
		language = new Language(lang_config);
		// END Initialize Translations

		if (ticket_command == null) ticket_command = new TicketCommand(this);
		// Both commands are created once and reused across reloads, since destruct() unregisters
		// them without clearing the fields.
		if (helpop_command == null) helpop_command = new HelpopCommand(this);
		// Registered before the database step, so /ticket stays registered even when construct()
		// returns false.
		CommandRegister.register(ticket_command);

		if (config.getNode("use_mysql", boolean.class, false)) {
			// Returns false without calling setEnabled(false); onEnable disables the plugin only
			// when use_mysql is false.
			if (!initializeMySQLDatabase()) return false;
		} else {
			if (!initializeSQLiteDatabase()) {
				setEnabled(false);
				return false;
			}
		}

		// Defaults to true; /helpop is registered only when this is set and the database came up.
		if (config.getNode("override_helpop", boolean.class, true)) {
			CommandRegister.register(helpop_command);
		}

		config.getNode("keep_tickets_for", int.class, 5);

		// Forge Support
		getServer().getMessenger().registerIncomingPluginChannel(this, "FML|HS", forge_message_listener);
		// Every incoming Forge-related channel goes to the same listener; FML|HS is the only
		// channel also registered for sending.
		getServer().getMessenger().registerOutgoingPluginChannel(this, "FML|HS");

		getServer().getMessenger().registerIncomingPluginChannel(this, "FML|MP", forge_message_listener);

		getServer().getMessenger().registerIncomingPluginChannel(this, "FORGE", forge_message_listener);

		getServer().getMessenger().registerIncomingPluginChannel(this, "FML", forge_message_listener);

		getServer().getMessenger().registerIncomingPluginChannel(this, "MC|Brand", forge_message_listener);
		// END Forge Support

		return true;
	}

	private void destruct() {
		// Cancels every task this plugin scheduled, including the two from scheduleTasks(); reload()
		// schedules them again.
		getServer().getScheduler().cancelTasks(this);
		CommandRegister.unregister(helpop_command);
		CommandRegister.unregister(ticket_command);
		// Drops every incoming channel this plugin registered.
		getServer().getMessenger().unregisterIncomingPluginChannel(this);

		// HikariDataSource is Closeable, so closing here shuts down the MySQL pool.
		if (primary_data_source instanceof Closeable) {
			try {
				((Closeable)primary_data_source).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Clearing the reference lets the initializers run on the next construct().
		primary_data_source = null;
	}

	/**
	 * The order matters: destruct() frees the data source and tasks before construct() reopens
	 * them. scheduleTasks() runs whatever construct() returned.
	 */
	public void reload() {
		destruct();
		operational = this.construct();
		scheduleTasks();
	}

	public static HelpTickets getInstance() { return instance; }
	public boolean isOperational() { return operational; }

	public static DataSource getDataSource() { return primary_data_source; }
	public static boolean isDatabaseInitialized() { return primary_data_source != null; }

	public JsonConfig getJsonConfig() { return config; }

	/**
	 * Passes true and the database name to each upgrader. It always returns true, so a failure
	 * reaches the caller only as an SQLException, which initializeMySQLDatabase turns into false.
	 */
	private boolean ensureMySQLTables(String db_name) throws SQLException {
		for (DBUpgrader upgrader : upgraders) {
			if (upgrader.requiresUpgrade(primary_data_source, true, db_name)) {
				getLogger().info("Database requires upgrade: " + upgrader.getClass().getSimpleName());
				String[] notes = upgrader.getNotes();
				if (notes != null && notes.length > 0) {
					for (String note : notes) {
						getLogger().info(note);
					}
				}
				getLogger().info("Upgrading...");
				upgrader.upgrade(primary_data_source, true, db_name);
				getLogger().info("Upgrade complete");
			}
		}

		return true;
	}

	/**
	 * Works like the MySQL loop, but passes false and no database name.
	 */
	private boolean ensureSQLiteTables() throws SQLException {
		for (DBUpgrader upgrader : upgraders) {
			if (upgrader.requiresUpgrade(primary_data_source, false, null)) {
				getLogger().info("Database requires upgrade: " + upgrader.getClass().getSimpleName());
				String[] notes = upgrader.getNotes();
				if (notes != null && notes.length > 0) {
					for (String note : notes) {
						getLogger().info(note);
					}
				}
				getLogger().info("Upgrading...");
				upgrader.upgrade(primary_data_source, false, null);
				getLogger().info("Upgrade complete");
			}
		}

		return true;
	}

	private boolean initializeSQLiteDatabase() {
		getLogger().info("Initializing SQLite database...");

		try {
			// Returns false early if the SQLite JDBC driver class cannot be loaded.
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		if (primary_data_source != null) {
			getLogger().warning("Error: Database already initialized");
			return false;
		}

		SQLiteConfig config = new SQLiteConfig();
		// FULL makes SQLite wait for writes to reach disk at each critical step.
		config.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
		// Dates are stored as text, which compares with the DATE(...) of deleteArchivedTickets;
		// SQLite sorts every integer before any text.
		config.setDateClass(SQLiteConfig.DateClass.TEXT.getValue());
		SQLiteDataSource source = new SQLiteDataSource(config);

		try {
			// The data folder already exists because construct() created its languages directory
			// inside it; createNewFile leaves an existing tickets.db untouched.
			getDataFolder().toPath().resolve("tickets.db").toFile().createNewFile();
		} catch (IOException e) {
			// continue anyway; opening the connection reports a more specific error
			e.printStackTrace();
		}
		source.setUrl("jdbc:sqlite:" + getDataFolder().getAbsolutePath() + File.separator + "tickets.db");

		// Assigned before the upgrade loop, which reads it. If an upgrade throws, the source stays
		// set and the method returns false.
		primary_data_source = source;
		getLogger().info("SQLite database initialized");

		try {
			return ensureSQLiteTables();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Moves flat db_* keys under db.*, checks every required entry, saves the config, then builds
	 * an 8-connection pool and runs the upgraders against db.name.
	 */
	private boolean initializeMySQLDatabase() {
		getLogger().info("Initializing MySQL database...");

		if (primary_data_source != null) {
			getLogger().warning("Error: Database already initialized");
			return false;
		}

		// For example, db_name "tickets" becomes db.name "tickets" and db_name is removed; a flat
		// key overwrites any db.name already present.
		if (config.getNode("db_name", String.class, null) != null) {
			config.setNode("db.name", config.getNode("db_name", String.class, null));
			config.removeNode("db_name");
		}

		if (config.getNode("db_host", String.class, null) != null) {
			config.setNode("db.host", config.getNode("db_host", String.class, null));
			config.removeNode("db_host");
		}

		if (config.getNode("db_port", Integer.class, null) != null) {
			config.setNode("db.port", config.getNode("db_port", Integer.class, null));
			config.removeNode("db_port");
		}

		if (config.getNode("db_username", String.class, null) != null) {
			config.setNode("db.username", config.getNode("db_username", String.class, null));
			config.removeNode("db_username");
		}

		if (config.getNode("db_password", String.class, null) != null) {
			config.setNode("db.password", config.getNode("db_password", String.class, null));
			config.removeNode("db_password");
		}

		// Initialize the database connection
		String db_name = config.getNode("db.name", String.class, null);
		if (db_name == null) {
			getLogger().warning("Configuration entry \"db.name\" must be set");
			return false;
		}

		String db_host = config.getNode("db.host", String.class, null);
		if (db_host == null) {
			getLogger().warning("Configuration entry \"db.host\" must be set");
			return false;
		}

		Integer db_port = config.getNode("db.port", Integer.class, null);
		// Accepts 1 to 65535; null covers an absent entry.
		if (db_port == null || db_port < 1 || db_port > 65535) {
			getLogger().warning("Configuration entry \"db.port\" must be set to a valid port number (1-65535)");
			return false;
		}

		String db_username = config.getNode("db.username", String.class, null);
		if (db_username == null) {
			getLogger().warning("Configuration entry \"db.username\" must be set");
			return false;
		}

		String db_password = config.getNode("db.password", String.class, null);
		if (db_password == null) {
			getLogger().warning("Configuration entry \"db.password\" must be set");
			return false;
		}

		config.saveConfig();  // commit migrated configuration entries

		String database_url = "jdbc:mysql://" + db_host + ":" + db_port + "/" + db_name;
		// This local variable shadows the config field: from here on, config is the Hikari
		// configuration, not config.json.
		HikariConfig config = new HikariConfig();
		config.setMaximumPoolSize(8);
		config.setDataSourceClassName("com.mysql.jdbc.jdbc2.optional.MysqlDataSource");
		config.addDataSourceProperty("url", database_url);
		config.addDataSourceProperty("user", db_username);
		config.addDataSourceProperty("password", db_password);
		// Waits at most 3000 ms for a pooled connection; the properties that follow are passed to
		// the MySQL driver to cache prepared statements.
		config.setConnectionTimeout(3000);
		config.addDataSourceProperty("cachePrepStmts", true);
		config.addDataSourceProperty("prepStmtCacheSize", 250);
		config.addDataSourceProperty("prepStmtCacheSqlLimit", 2048);
		config.addDataSourceProperty("useServerPrepStmts", true);

		primary_data_source = new HikariDataSource(config);
		getLogger().info("MySQL database initialized");

		// replace is true, so schema_blank.sql in the data folder is overwritten from the jar each
		// time.
		saveResource("schema_blank.sql", true);
		try {
			return ensureMySQLTables(db_name);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public ForgeMessageListener getForgeListener() { return forge_message_listener; }

	public TicketCommand getTicketCommand() { return ticket_command; }
	public HelpopCommand getHelpopCommand() { return helpop_command; }

	public Language getLanguage() { return language; }

	/**
	 * Puts plugin.prefix (by default an aqua-and-gold "[name]") and a space before the message,
	 * unless the prefix is empty, and restores aqua after every reset code; for example, "a§rb"
	 * becomes "<prefix> a§r§bb". With strip_colors, all colour codes are removed from the result.
	 */
	public static String formatMessage(String message, boolean strip_colors) {
		String prefix = getInstance().getLanguage().get("plugin.prefix", ChatColor.AQUA + "[" + ChatColor.GOLD + instance.getName() + ChatColor.AQUA + "]", ChatColor.AQUA);
		message = ((prefix == null || prefix.isEmpty()) ? "" : prefix + " ") +
				(message == null ? null : message.replace(ChatColor.RESET.toString(), ChatColor.RESET + ChatColor.AQUA.toString()));
		return strip_colors ? ChatColor.stripColor(message) : message;
	}

	/**
	 * Looks up translation strings, resolves %a.b% references to other nodes, translates & colour
	 * codes and caches the result per node and case form. The optional default colour is added
	 * after the cache lookup, so cached text never carries it.
	 */
	public class Language {

		private final JsonConfig lang_config;
		/**
		 * Keys are the node name, or the node plus ".uppercase", ".lowercase" or ".capitalized".
		 */
		private final HashMap<String, String> cache = new HashMap<>();

		public Language(JsonConfig lang_config) {
			this.lang_config = lang_config;
		}

		public void save() { lang_config.saveConfig(); }
		public void load() {
			// Cleared before reloading so no string from the old file survives.
			cache.clear();
			lang_config.loadConfig();
		}

		/**
		 * Only the plain node's entry is dropped; its cached case forms, and strings that
		 * referenced it, keep the old text until load().
		 */
		public void set(String node, String value) {
			if (cache.containsKey(node)) cache.remove(node);
			lang_config.setNode(node, value);
		}

		public String get(String node) {
			return get(node, null, null);
		}

		public String get(String node, ChatColor default_color) {
			return get(node, null, default_color);
		}

		public String get(String node, String def) {
			return get(node, def, null);
		}

		public String get(String node, String def, ChatColor default_color) {
			if (cache.containsKey(node)) {
				String val = cache.get(node);
				if (default_color != null) {
					// With default colour aqua, a cached "§cHi§rthere" is returned as
					// "§b§cHi§r§bthere", so aqua resumes after each reset.
					val = default_color + val.replace(ChatColor.RESET.toString(), ChatColor.RESET + default_color.toString());
				}
				return val;
			}

			// Dots are escaped so the whole node, such as command.helpop.message, is one key
			// rather than a nested path like db.name. A missing value with no def becomes "missing
			// language element: <node>".
			String val = lang_config.getNode(node.replace(".", "\\."), String.class, def);
			if (val == null) {
				val = "missing language element: " + node;
			}

			val = ChatColor.translateAlternateColorCodes('&', resolveLanguageReferences(val));
			cache.put(node, val);
			if (default_color != null) {
				val = default_color + val.replace(ChatColor.RESET.toString(), ChatColor.RESET + default_color.toString());
			}

			return val;
		}

		public String getUppercase(String node) {
			return getUppercase(node, null, null);
		}

		public String getUppercase(String node, ChatColor default_color) {
			return getUppercase(node, null, default_color);
		}

		public String getUppercase(String node, String def) {
			return getUppercase(node, def, null);
		}

		/**
		 * Follows the same steps as get, but upper-cases after references resolve and before &
		 * codes are translated. Translation accepts upper-case codes, so "&chi" still yields red
		 * "HI".
		 */
		public String getUppercase(String node, String def, ChatColor default_color) {
			if (cache.containsKey(node + ".uppercase")) {
				String val = cache.get(node + ".uppercase");
				if (default_color != null) {
					val = default_color + val.replace(ChatColor.RESET.toString(), ChatColor.RESET + default_color.toString());
				}
				return val;
			}

			String val = lang_config.getNode(node.replace(".", "\\."), String.class, def);
			if (val == null) {
				val = "missing language element: " + node;
			}

			val = ChatColor.translateAlternateColorCodes('&', resolveLanguageReferences(val).toUpperCase());
			cache.put(node + ".uppercase", val);
			if (default_color != null) {
				val = default_color + val.replace(ChatColor.RESET.toString(), ChatColor.RESET + default_color.toString());
			}

			return val;
		}

		public String getLowercase(String node) {
			return getLowercase(node, null, null);
		}

		public String getLowercase(String node, ChatColor default_color) {
			return getLowercase(node, null, default_color);
		}

		public String getLowercase(String node, String def) {
			return getLowercase(node, def, null);
		}

		/**
		 * Works like getUppercase with lower-casing, cached under node + ".lowercase".
		 */
		public String getLowercase(String node, String def, ChatColor default_color) {
			if (cache.containsKey(node + ".lowercase")) {
				String val = cache.get(node + ".lowercase");
				if (default_color != null) {
					val = default_color + val.replace(ChatColor.RESET.toString(), ChatColor.RESET + default_color.toString());
				}
				return val;
			}

			String val = lang_config.getNode(node.replace(".", "\\."), String.class, def);
			if (val == null) {
				val = "missing language element: " + node;
			}

			val = ChatColor.translateAlternateColorCodes('&', resolveLanguageReferences(val).toLowerCase());
			cache.put(node + ".lowercase", val);
			if (default_color != null) {
				val = default_color + val.replace(ChatColor.RESET.toString(), ChatColor.RESET + default_color.toString());
			}

			return val;
		}

		public String getCapitalized(String node) {
			return getCapitalized(node, null, null);
		}

		public String getCapitalized(String node, ChatColor default_color) {
			return getCapitalized(node, null, default_color);
		}

		public String getCapitalized(String node, String def) {
			return getCapitalized(node, def, null);
		}

		public String getCapitalized(String node, String def, ChatColor default_color) {
			if (cache.containsKey(node + ".capitalized")) {
				String val = cache.get(node + ".capitalized");
				if (default_color != null) {
					val = default_color + val.replace(ChatColor.RESET.toString(), ChatColor.RESET + default_color.toString());
				}
				return val;
			}

			String val = lang_config.getNode(node.replace(".", "\\."), String.class, def);
			if (val == null) {
				val = "missing language element: " + node;
			}

			val = resolveLanguageReferences(val);
			// Only the first character is upper-cased, before & codes are translated, so text
			// starting with a colour code such as "&chello" keeps its lower-case "h".
			val = ChatColor.translateAlternateColorCodes('&', val.isEmpty() ? val : Character.toUpperCase(val.toCharArray()[0]) + val.substring(1));
			cache.put(node + ".capitalized", val);
			if (default_color != null) {
				val = default_color + val.replace(ChatColor.RESET.toString(), ChatColor.RESET + default_color.toString());
			}

			return val;
		}

		/**
		 * Replaces each %a.b% reference with get(a.b) and rescans the new string from the start,
		 * so inserted text is resolved too. A name needs at least one dot, so %name% is left as
		 * is. A node must not refer back to itself, directly or through others, or this never
		 * ends. quoteReplacement keeps $ and \ in the inserted text literal.
		 */
		public String resolveLanguageReferences(String str) {
			final Pattern pattern = Pattern.compile("%((\\w+(\\.\\w+))*)%");
			Matcher matcher = pattern.matcher(str);

			while (matcher.find()) {
				str = matcher.replaceFirst(Matcher.quoteReplacement(get(matcher.group(1), null, null)));
				matcher = pattern.matcher(str);
			}

			return str;
		}

	}

}
