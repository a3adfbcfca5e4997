// Stand-in for Bukkit's Player: a player on the stand-in server. What the player is sent or shown is printed
// as "[NAME] text", so a person at the console sees their screen.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID id;
    public boolean op;
    public Inventory openInventory;

    public Player(String name) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(name.getBytes());
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // An op has every permission; nobody else has any.
    public boolean hasPermission(String permission) {
        return op;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(id) == this;
    }

    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        StringBuilder screen = new StringBuilder("opens " + inventory.getTitle() + ":");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta != null && !meta.getDisplayName().isBlank()) {
                screen.append(" [").append(slot).append("] ").append(meta.getDisplayName());
                if (meta.getLore() != null) {
                    screen.append(" ").append(meta.getLore());
                }
            }
        }
        sendMessage(screen.toString());
    }

    /**
     * No InventoryCloseEvent fires here, unlike Bukkit.
     */
    public void closeInventory() {
        openInventory = null;
    }

    /**
     * Always true in this stub. Bukkit returns false when the command is not found.
     */
    public boolean performCommand(String command) {
        Bukkit.getScheduler().dispatchCommand(this, command);
        return true;
    }
}
