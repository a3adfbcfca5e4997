// Stand-in for Bukkit's OfflinePlayer: a player known by UUID, as the economy and a skull take one.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
