// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfiguration): the settings tree of one file.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
}
