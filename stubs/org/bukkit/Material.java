// Stand-in for Bukkit's Material: the item types the plug-in's menus use.
package org.bukkit;

public enum Material {
    AIR, BLACK_DYE, BLACK_WOOL, BOOK, EMERALD, EMERALD_BLOCK, GOLD_INGOT, GRAY_STAINED_GLASS_PANE, LEVER, LIME_WOOL,
    PAPER, PLAYER_HEAD, RED_DYE, RED_STAINED_GLASS_PANE, RED_WOOL, REDSTONE_TORCH
}
