// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): what plugin.yml says of a plugin.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<?, ?>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> values = new Yaml().load(stream);
        if (values == null || values.get("name") == null || values.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        this.name = String.valueOf(values.get("name"));
        // A missing version becomes the text "null" here, and the other checks throw
        // IllegalArgumentException; Bukkit rejects a missing version with
        // InvalidDescriptionException.
        this.version = String.valueOf(values.get("version"));
        this.main = String.valueOf(values.get("main"));
        if (values.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, settings) -> commands.put(String.valueOf(command),
                    settings instanceof Map<?, ?> map ? map : Map.of()));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Each declared command with its settings (description, usage). */
    public Map<String, Map<?, ?>> getCommands() {
        return commands;
    }
}
