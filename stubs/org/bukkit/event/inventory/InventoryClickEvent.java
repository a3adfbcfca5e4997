// Stand-in for Bukkit's InventoryClickEvent: a player clicks a slot of the inventory they have open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final Player player;
    private final int slot;
    public boolean cancelled;

    public InventoryClickEvent(Player player, int slot) {
        this.player = player;
        this.slot = slot;
    }

    /**
     * Returns the open inventory itself; Bukkit returns an InventoryView wrapping both
     * inventories.
     */
    public Inventory getView() {
        return player.openInventory;
    }

    public ItemStack getCurrentItem() {
        return player.openInventory.getItem(slot);
    }

    public Player getWhoClicked() {
        return player;
    }

    public int getSlot() {
        return slot;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
