package com.pelmedex.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.plugin.Plugin;

/**
 * A JSON file of nested objects. A node path is split on dots ("db.name"); an escaped dot "\\."
 * stays inside one key.
 */
public class JsonConfig {

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Plugin plugin;
    private final File file;
    private final String resource;
    private JsonObject root;
    private boolean changed = false;

    /**
     * @param resource The plugin's bundled copy, written to file when file is missing
     */
    public JsonConfig(Plugin plugin, File file, String resource) {
        this.plugin = plugin;
        this.file = file;
        this.resource = resource;
    }

    public JsonConfig(File file) {
        this(null, file, null);
    }

    /**
     * Reads the file, first copying the bundled resource there when the file is missing. A missing
     * or unreadable file leaves the config empty. Read on first use if never called.
     */
    public synchronized void loadConfig() {
        root = new JsonObject();
        changed = false;
        try {
            if (!file.exists() && plugin != null) {
                try (InputStream in = plugin.getResource(resource)) {
                    if (in != null) {
                        file.getAbsoluteFile().getParentFile().mkdirs();
                        Files.copy(in, file.toPath());
                    }
                }
            }
            if (file.exists()) {
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    JsonElement element = JsonParser.parseReader(reader);
                    if (element.isJsonObject()) {
                        root = element.getAsJsonObject();
                    }
                }
            }
        } catch (IOException | JsonParseException e) {
            System.err.println("Could not load " + file + ": " + e);
        }
    }

    public synchronized void saveConfig() {
        if (root == null) {
            loadConfig();
        }
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), gson.toJson(root).getBytes(StandardCharsets.UTF_8));
            changed = false;
        } catch (IOException e) {
            System.err.println("Could not save " + file + ": " + e);
        }
    }

    /**
     * The node converted to type. A missing node, or one that does not convert, gives def; a
     * non-null def for a missing node is also written to it and saved, so a later load keeps it.
     */
    public synchronized <T> T getNode(String path, Class<T> type, T def) {
        if (root == null) {
            loadConfig();
        }
        String[] keys = splitPath(path);
        JsonObject parent = getParent(keys, false);
        JsonElement element = parent == null ? null : parent.get(keys[keys.length - 1]);
        if (element == null || element.isJsonNull()) {
            if (def != null) {
                setNode(path, def);
                saveConfig();
            }
            return def;
        }
        try {
            return gson.fromJson(element, type);
        } catch (JsonParseException | NumberFormatException | IllegalStateException e) {
            return def;
        }
    }

    /**
     * Sets the node, making the objects on its path as needed.
     */
    public synchronized void setNode(String path, Object value) {
        if (root == null) {
            loadConfig();
        }
        String[] keys = splitPath(path);
        getParent(keys, true).add(keys[keys.length - 1], gson.toJsonTree(value));
        changed = true;
    }

    public synchronized void removeNode(String path) {
        if (root == null) {
            loadConfig();
        }
        String[] keys = splitPath(path);
        JsonObject parent = getParent(keys, false);
        if (parent != null && parent.remove(keys[keys.length - 1]) != null) {
            changed = true;
        }
    }

    /**
     * True after a set, a removal or a written-back default, until the next load or save.
     */
    public synchronized boolean haveChangesBeenMade() {
        return changed;
    }

    private static String[] splitPath(String path) {
        String[] keys = path.split("(?<!\\\\)\\.");
        for (int i = 0; i < keys.length; i++) {
            keys[i] = keys[i].replace("\\.", ".");
        }
        return keys;
    }

    /**
     * The object holding the last key, or null where the path is missing and create is false.
     */
    private JsonObject getParent(String[] keys, boolean create) {
        JsonObject parent = root;
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement child = parent.get(keys[i]);
            if (child == null || !child.isJsonObject()) {
                if (!create) {
                    return null;
                }
                child = new JsonObject();
                parent.add(keys[i], child);
            }
            parent = child.getAsJsonObject();
        }
        return parent;
    }
}
