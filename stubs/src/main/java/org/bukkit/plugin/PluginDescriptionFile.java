/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** What a jar's plugin.yml says: name, main, version, depend and permissions with their defaults. */
public class PluginDescriptionFile {
    private final String name, main, version;
    private final List<String> depend;
    private final List<Permission> permissions = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // Nothing is checked here: a missing name or main stays null and a missing version becomes
        // "null", where Bukkit rejects such a plugin.yml with InvalidDescriptionException.
        name = (String) map.get("name");
        main = (String) map.get("main");
        version = String.valueOf(map.get("version"));
        depend = map.containsKey("depend") ? (List<String>) map.get("depend") : Collections.emptyList();
        Map<String, Map<String, Object>> nodes = (Map<String, Map<String, Object>>) map.get("permissions");
        if (nodes != null) {
            for (Map.Entry<String, Map<String, Object>> node : nodes.entrySet()) {
                Object value = node.getValue() == null ? null : node.getValue().get("default");
                PermissionDefault default_value = value == null ? null : PermissionDefault.getByName(String.valueOf(value));
                permissions.add(new Permission(node.getKey(), default_value == null ? PermissionDefault.OP : default_value));
            }
        }
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public List<String> getDepend() { return depend; }
    public List<Permission> getPermissions() { return permissions; }
}
