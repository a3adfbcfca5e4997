// Stand-in for Bukkit's JavaPlugin: a plug-in with its server, logger, commands and config.yml in its data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.Configuration;

public class JavaPlugin implements CommandExecutor {
    public Server server;
    public String name;
    public File dataFolder;
    public boolean enabled;
    private Configuration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        // Bukkit instead gives each plug-in a PluginLogger that prefixes its name.
        return Logger.getLogger(name);
    }

    public PluginCommand getCommand(String command) {
        return server.commands.get(command);
    }

    public Configuration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    // Copies the config.yml that the plug-in ships into its data folder, unless one is there already.
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
            if (!file.exists()) {
                dataFolder.mkdirs();
                Files.copy(defaults, file.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        // Reads only the data-folder file; Bukkit also sets the jar's config.yml as defaults.
        config = new Configuration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        getConfig().save();
    }
}
