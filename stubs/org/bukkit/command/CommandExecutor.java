// Stand-in for Bukkit's CommandExecutor: what handles a command that plugin.yml lists.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
