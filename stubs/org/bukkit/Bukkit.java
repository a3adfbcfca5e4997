// Stand-in for Bukkit's static entry point: hands the plug-in's calls on to the one stand-in Server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class Bukkit {
    static Server server;

    public static Player getPlayer(UUID id) {
        return server.players.get(id);
    }

    /**
     * This stub needs the exact name, ignoring case. Bukkit also matches a name prefix.
     */
    public static Player getPlayer(String name) {
        return server.players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // Known by UUID alone, which is all the economy needs.
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return () -> id;
    }

    public static void broadcastMessage(String message) {
        System.out.println("[broadcast] " + ChatColor.stripColor(message));
    }

    public static Inventory createInventory(Object holder, int size, String title) {
        return new Inventory(size, title);
    }

    public static Server getScheduler() {
        return server;
    }
}
