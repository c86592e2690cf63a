/*
 * Checks JsonConfig against real files in a temporary folder. Dotted paths nest objects, and a
 * backslash-escaped dot stays inside one key. Setting a node marks unsaved changes until
 * saveConfig, and reads give the stored value or the default. The second test loads a config whose
 * file does not exist yet from a bundled copy.
 */
package com.pelmedex.utils.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonConfigTest {

    @Test
    void nestedAndEscapedNodesAndDefaultsWrittenBack(@TempDir Path dir) throws Exception {
        File file = dir.resolve("config.json").toFile();
        JsonConfig config = new JsonConfig(file);
        config.setNode("db.name", "test");
        config.setNode("command\\.ticket", "ticket");
        assertTrue(config.haveChangesBeenMade());
        config.saveConfig();
        assertFalse(config.haveChangesBeenMade());
        JsonObject json = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        assertEquals("test", json.getAsJsonObject("db").get("name").getAsString());
        assertEquals("ticket", json.get("command.ticket").getAsString());

        JsonConfig reread = new JsonConfig(file);
        assertEquals("ticket", reread.getNode("command\\.ticket", String.class, null));
        // The missing node yields its default 5 and stores it in the file, because a fresh
        // JsonConfig on that file then reads 5 rather than its own default 7.
        assertEquals(5, reread.getNode("keep.days", int.class, 5));
        assertEquals(5, new JsonConfig(file).getNode("keep.days", int.class, 7));
        // db.name holds the string test, so an int read falls back to 3.
        assertEquals(3, reread.getNode("db.name", int.class, 3));
        reread.removeNode("db.name");
        assertNull(reread.getNode("db.name", String.class, null));
    }

    @Test
    void loadCopiesTheBundledFileFirst(@TempDir Path dir) {
        // Every Plugin method returns a new stream of this JSON, so getResource supplies the
        // bundled copy.
        Plugin plugin = (Plugin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Plugin.class },
                (proxy, method, args) -> new ByteArrayInputStream("{\"a\": {\"b\": true}}".getBytes()));
        // The sub folder does not exist yet, so loadConfig has to create it before copying.
        File file = dir.resolve("sub/config.json").toFile();
        JsonConfig config = new JsonConfig(plugin, file, "config.json");
        config.loadConfig();
        assertTrue(file.exists());
        assertTrue(config.getNode("a.b", boolean.class, false));
    }
}
