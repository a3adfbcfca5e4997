/*
 * Handles clicks, chat and quits for the CoinFlipZ inventory menus. Clicks in any view whose title
 * holds CoinFlipZ are cancelled, then sent by exact title to the main menu, roulette table, admin
 * panel or coin flip list handler. A roulette bet takes two steps: a button click stores a
 * BetInputState for the player, and that player's next chat message is read as the amount and
 * placed on the main thread. Coin flips sit in the plugin's pending map, keyed by creator UUID;
 * joining sets an opponent, and a delayed task flips, pays the winner and removes the entry.
 * Roulette bets collect in the player's RouletteGame until a spin settles and clears them.
 */
package com.example.coinflipz;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Holds only a random source and the pending chat prompts itself. Games, the economy, config and
 * stats are all reached through the plugin.
 */
public class CoinFlipZListener implements Listener {

    private final CoinFlipZ plugin;
    private final Random random = new Random();
    /**
     * Keyed by player UUID. Main-thread click handlers write it and the asynchronous chat handler
     * reads and removes from it, so it has to be a concurrent map.
     */
    private final ConcurrentHashMap<UUID, BetInputState> betInputStates = new ConcurrentHashMap<>();

    public CoinFlipZListener(CoinFlipZ plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks in any view whose title merely contains CoinFlipZ are cancelled below, so items
        // cannot be taken out of these menus even when no exact title matches.
        if (!event.getView().getTitle().contains("CoinFlipZ")) {
            return;
        }

        event.setCancelled(true);

        // Cancelling comes first, so a click on an empty slot is still blocked and then does
        // nothing.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        String inventoryTitle = event.getView().getTitle();

        // Titles are compared with their colour prefix: the admin panel matches only with the red
        // prefix and the other menus only with gold.
        if (inventoryTitle.equals(ChatColor.GOLD + "CoinFlipZ - Main Menu")) {
            handleMainMenuClick(player, event.getCurrentItem().getType(), event.getSlot());
        } else if (inventoryTitle.equals(ChatColor.GOLD + "CoinFlipZ - Roulette Table")) {
            handleRouletteClick(player, event.getCurrentItem(), event.getSlot());
        } else if (inventoryTitle.equals(ChatColor.RED + "CoinFlipZ - Admin Panel")) {
            handleAdminPanelClick(player, event.getCurrentItem().getType(), event.getSlot());
        } else if (inventoryTitle.equals(ChatColor.GOLD + "CoinFlipZ - Coin Flip Games")) {
            handleCoinFlipGameSelectionClick(player, event.getCurrentItem(), event.getSlot());
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        
        // Only a player who clicked a roulette bet button has a state here, so everyone else's
        // chat passes through untouched.
        if (betInputStates.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
            
            String input = event.getMessage();
            try {
                // A rejected message (not a number, under the minimum or over the maximum) leaves
                // the state in place, so the player's next message is tried again. With the
                // default limits, "5" gets the minimum message and "250" is accepted.
                double amount = Double.parseDouble(input);
                // The coinflip min and max settings also bound roulette amounts.
                double minBet = plugin.getConfig().getDouble("coinflip.min-bet", 10);
                
                if (amount < minBet) {
                    player.sendMessage(ChatColor.RED + "Minimum bet is " + minBet + "!");
                    return;
                }
                
                double maxBet = plugin.getConfig().getDouble("coinflip.max-bet", 10000);
                if (amount > maxBet) {
                    player.sendMessage(ChatColor.RED + "Maximum bet is " + maxBet + "!");
                    return;
                }
                
                // The state is read before scheduling because it is removed right after the task
                // is queued. The lambda therefore keeps its own reference.
                BetInputState state = betInputStates.get(player.getUniqueId());
                
                // Chat arrives off the main thread, so the bet is placed on the main thread, where the games and the economy are used.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (state.getBetType().equals("coinflip")) {
                        processCoinFlipBet(player, amount);
                    } else {
                        processRouletteBet(player, state.getBetType(), state.getNumber(), amount);
                    }
                });
                
                // Removing the state now stops further messages from being swallowed as bets while
                // the task waits to run.
                betInputStates.remove(player.getUniqueId());
                
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + "Please enter a valid number!");
            }
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Pending coin flips are keyed by creator, so only a game this player started is found.
        CoinFlipZ.CoinFlipGame game = plugin.getPendingCoinFlips().get(playerId);
        // A game that someone has joined is left to its flip, which pays the winner.
        if (game != null && game.getOpponent() == null) {
            // Returns the stake that was withdrawn when the game was created.
            CoinFlipZ.getEconomy().depositPlayer(player, game.getBetAmount());
            plugin.getPendingCoinFlips().remove(playerId);
            
            Bukkit.broadcastMessage(ChatColor.GOLD + "[CoinFlipZ] " + ChatColor.YELLOW + 
                    player.getName() + "'s coin flip game was cancelled because they left the server.");
        }
        
        // Drops any open bet prompt, so chat after a later rejoin is not captured.
        betInputStates.remove(playerId);
    }

    private void handleMainMenuClick(Player player, Material material, int slot) {
        // Only slots 11 and 15 do anything; clicks on other slots are ignored.
        switch (slot) {
            case 11:
                openCoinFlipMenu(player);
                break;
            case 15:
                openRouletteMenu(player);
                break;
        }
    }

    private void openCoinFlipMenu(Player player) {
        player.closeInventory();
        
        if (plugin.getPendingCoinFlips().isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "There are no active coin flip games. Start one with /cfz coinflip <amount>");
            return;
        }
        
        // Rounds up to a multiple of 9 and leaves at least one spare slot: 3 games give 9 slots, 9
        // games give 18, and 60 games give 63, which is capped to 54.
        int inventorySize = ((plugin.getPendingCoinFlips().size() / 9) + 1) * 9;
        if (inventorySize > 54) inventorySize = 54;
        
        Inventory menu = Bukkit.createInventory(null, inventorySize, ChatColor.GOLD + "CoinFlipZ - Coin Flip Games");
        
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        
        // Every slot is filled with a blank pane first, so heads overwrite only the slots they
        // use.
        for (int i = 0; i < inventorySize; i++) {
            menu.setItem(i, filler);
        }
        
        int slot = 0;
        for (Map.Entry<UUID, CoinFlipZ.CoinFlipGame> entry : plugin.getPendingCoinFlips().entrySet()) {
            // With the size formula above, slot always stays below the inventory size. This check
            // stops filling at the 54-slot cap.
            if (slot >= 54) break;
            
            UUID creatorId = entry.getKey();
            CoinFlipZ.CoinFlipGame game = entry.getValue();
            
            // Games whose creator is offline are skipped without leaving a gap, because slot
            // advances only when a head is placed.
            Player creator = Bukkit.getPlayer(creatorId);
            if (creator != null) {
                ItemStack playerHead = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta skullMeta = (SkullMeta) playerHead.getItemMeta();
                
                skullMeta.setOwningPlayer(creator);
                // The creator's plain name becomes the display name, which
                // handleCoinFlipGameSelectionClick later strips and uses to find the creator.
                skullMeta.setDisplayName(ChatColor.YELLOW + creator.getName());
                
                ArrayList<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "Bet Amount: " + ChatColor.GOLD + game.getBetAmount());
                lore.add(ChatColor.GRAY + "Click to join!");
                skullMeta.setLore(lore);
                
                playerHead.setItemMeta(skullMeta);
                menu.setItem(slot, playerHead);
                slot++;
            }
        }
        
        player.openInventory(menu);
    }
    
    /**
     * The stake is withdrawn up front. It is held until a joined flip pays out or is refunded if
     * the creator quits before anyone joins.
     */
    private void processCoinFlipBet(Player player, double amount) {
        if (!CoinFlipZ.getEconomy().has(player, amount)) {
            player.sendMessage(ChatColor.RED + "You don't have enough money!");
            return;
        }

        CoinFlipZ.getEconomy().withdrawPlayer(player, amount);

        CoinFlipZ.CoinFlipGame game = plugin.new CoinFlipGame(player.getUniqueId(), amount);
        // There is one pending entry per creator, because the key is the creator's UUID.
        plugin.getPendingCoinFlips().put(player.getUniqueId(), game);

        if (plugin.getConfig().getBoolean("coinflip.broadcast-new-games", true)) {
            Bukkit.broadcastMessage(ChatColor.GOLD + "[CoinFlipZ] " + ChatColor.YELLOW + 
                    player.getName() + " has started a coin flip game with a bet of " + amount + "! " +
                    "Type /cfz join " + player.getName() + " to accept the challenge!");
        }

        player.sendMessage(ChatColor.GREEN + "Coin flip game created! Waiting for an opponent...");
    }

    private void openRouletteMenu(Player player) {
        player.closeInventory();
        
        // Creates the player's RouletteGame on the first visit, so later bets have a game to go
        // into.
        if (!plugin.getActiveRoulettes().containsKey(player.getUniqueId())) {
            plugin.getActiveRoulettes().put(player.getUniqueId(), plugin.new RouletteGame(player.getUniqueId()));
        }
        
        // The table is shown by making the player run the cfz roulette command.
        player.performCommand("cfz roulette");
    }

    private void handleRouletteClick(Player player, ItemStack clickedItem, int slot) {
        if (clickedItem == null) return;
        
        // The stripped display name decides the action. An all-digit name is a number bet, the
        // fixed labels choose a bet type or a spin, and any other name is ignored.
        String itemName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
        
        if (itemName.matches("\\d+")) {
            int number = Integer.parseInt(itemName);
            requestBetAmount(player, "number", number);
        } else if (itemName.equals("Bet on RED")) {
            // -1 means the bet uses no number.
            requestBetAmount(player, "red", -1);
        } else if (itemName.equals("Bet on BLACK")) {
            requestBetAmount(player, "black", -1);
        } else if (itemName.equals("Bet on EVEN")) {
            requestBetAmount(player, "even", -1);
        } else if (itemName.equals("Bet on ODD")) {
            requestBetAmount(player, "odd", -1);
        } else if (itemName.equals("SPIN THE WHEEL")) {
            spinRouletteWheel(player);
        }
    }
    
    private void requestBetAmount(Player player, String betType, int number) {
        player.closeInventory();
        player.sendMessage(ChatColor.YELLOW + "Please enter your bet amount in chat:");
        
        // Overwrites any earlier prompt, so only the last bet button clicked before typing counts.
        betInputStates.put(player.getUniqueId(), new BetInputState(betType, number));
    }
    
    private void processRouletteBet(Player player, String betType, int number, double amount) {
        if (!CoinFlipZ.getEconomy().has(player, amount)) {
            player.sendMessage(ChatColor.RED + "You don't have enough money!");
            betInputStates.remove(player.getUniqueId());
            return;
        }
        
        CoinFlipZ.getEconomy().withdrawPlayer(player, amount);
        
        // Recreated if absent, so the bet always lands in a game.
        if (!plugin.getActiveRoulettes().containsKey(player.getUniqueId())) {
            plugin.getActiveRoulettes().put(player.getUniqueId(), plugin.new RouletteGame(player.getUniqueId()));
        }
        
        CoinFlipZ.RouletteGame game = plugin.getActiveRoulettes().get(player.getUniqueId());
        // addBet hands back the bet this player already had, if there was one, and that stake is
        // refunded. Betting 50 on red and then 80 on 17 leaves only 80 withdrawn.
        CoinFlipZ.RouletteBet replaced = game.addBet(player.getUniqueId(), plugin.new RouletteBet(betType, number, amount));
        if (replaced != null) {
            CoinFlipZ.getEconomy().depositPlayer(player, replaced.getAmount());
        }
        
        String betDescription;
        if (betType.equals("number")) {
            betDescription = "on number " + number;
        } else {
            // For example, red becomes "on RED".
            betDescription = "on " + betType.toUpperCase();
        }
        
        player.sendMessage(ChatColor.GOLD + "You placed a bet of " + amount + " " + betDescription);
        
        betInputStates.remove(player.getUniqueId());
        
        // Reopens the table 10 ticks later, but only if the player is still online.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                openRouletteMenu(player);
            }
        }, 10L);
    }
    
    private void spinRouletteWheel(Player player) {
        if (!plugin.getActiveRoulettes().containsKey(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You don't have an active roulette game!");
            return;
        }
        
        CoinFlipZ.RouletteGame game = plugin.getActiveRoulettes().get(player.getUniqueId());
        
        if (game.getBets().isEmpty()) {
            player.sendMessage(ChatColor.RED + "No bets have been placed yet!");
            return;
        }
        
        // The flag is set and cleared within this same call.
        if (game.isSpinning()) {
            player.sendMessage(ChatColor.RED + "The wheel is already spinning!");
            return;
        }
        
        game.setSpinning(true);

        player.closeInventory();

        // Gives a result from 0 to 36 inclusive.
        int result = random.nextInt(37);
        
        // Shows 0 in green, even results in red and odd results in dark gray.
        player.sendMessage(ChatColor.GOLD + "The ball landed on " + 
                (result == 0 ? ChatColor.GREEN : result % 2 == 0 ? ChatColor.RED : ChatColor.DARK_GRAY) + result);
        
        // Settles only the spinning player's game. Bettors who are offline are skipped and get
        // neither a payout nor a record.
        for (Map.Entry<UUID, CoinFlipZ.RouletteBet> entry : game.getBets().entrySet()) {
            UUID bettorId = entry.getKey();
            CoinFlipZ.RouletteBet bet = entry.getValue();
            
            Player bettor = Bukkit.getPlayer(bettorId);
            if (bettor == null) continue;
            
            boolean won = false;
            double multiplier = 0;
            
            // A result of 0 loses every bet type except a number bet on 0. Red and even win on the
            // same results, and so do black and odd.
            switch (bet.getBetType()) {
                case "number":
                    if (bet.getNumber() == result) {
                        won = true;
                        multiplier = plugin.getConfig().getDouble("roulette.payouts.number", 36);
                    }
                    break;
                case "red":
                    if (result != 0 && result % 2 == 0) {
                        won = true;
                        multiplier = plugin.getConfig().getDouble("roulette.payouts.color", 2);
                    }
                    break;
                case "black":
                    if (result != 0 && result % 2 == 1) {
                        won = true;
                        multiplier = plugin.getConfig().getDouble("roulette.payouts.color", 2);
                    }
                    break;
                case "even":
                    if (result != 0 && result % 2 == 0) {
                        won = true;
                        multiplier = plugin.getConfig().getDouble("roulette.payouts.even-odd", 2);
                    }
                    break;
                case "odd":
                    if (result != 0 && result % 2 == 1) {
                        won = true;
                        multiplier = plugin.getConfig().getDouble("roulette.payouts.even-odd", 2);
                    }
                    break;
            }
            
            if (won) {
                // The payout includes the stake and is reduced by the house edge. With the
                // defaults, 100 on 17 that hits pays 100 × 36 × 0.95 = 3420, and 100 on red pays
                // 190.
                double winnings = bet.getAmount() * multiplier;
                
                double houseEdge = plugin.getConfig().getDouble("house-edge-percentage", 5.0) / 100.0;
                winnings = winnings * (1 - houseEdge);
                
                CoinFlipZ.getEconomy().depositPlayer(bettor, winnings);
                
                bettor.sendMessage(ChatColor.GREEN + "You won! " + ChatColor.GOLD + "You received " + winnings + "!");
                // A win is recorded with the bettor as both winner and player, and a loss with a
                // null winner.
                plugin.recordGame(bet.getAmount(), winnings, bettorId, bettorId);
                
                betInputStates.remove(bettor.getUniqueId());
            } else {
                bettor.sendMessage(ChatColor.RED + "You lost! Better luck next time.");
                plugin.recordGame(bet.getAmount(), 0, null, bettorId);
                
                betInputStates.remove(bettor.getUniqueId());
            }
        }
        
        // Clearing the bets ends the round, so the next spin needs new bets.
        game.getBets().clear();
        game.setSpinning(false);
        
        betInputStates.remove(player.getUniqueId());
        
        // Reopens the table 40 ticks later if the player is still online.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                openRouletteMenu(player);
            }
        }, 40L);
    }

    private void handleAdminPanelClick(Player player, Material material, int slot) {
        switch (slot) {
            case 11:
                // Flips the enabled setting and saves the config so the change is written out.
                boolean isEnabled = plugin.getConfig().getBoolean("enabled", true);
                plugin.getConfig().set("enabled", !isEnabled);
                plugin.saveConfig();
                player.sendMessage(ChatColor.YELLOW + "Plugin " + (isEnabled ? "disabled" : "enabled") + "!");
                break;
            case 13:
                showGlobalStats(player);
                break;
            case 15:
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Editing settings via commands. Use /cfz config <key> <value>");
                break;
        }
    }

    private void showGlobalStats(Player player) {
        player.sendMessage(ChatColor.GOLD + "===== " + ChatColor.YELLOW + "CoinFlipZ Global Stats" + ChatColor.GOLD + " =====");
        player.sendMessage(ChatColor.YELLOW + "Total Games Played: " + ChatColor.WHITE + plugin.getTotalGamesPlayed());
        player.sendMessage(ChatColor.YELLOW + "Total Money Wagered: " + ChatColor.WHITE + plugin.getTotalMoneyWagered());
        player.sendMessage(ChatColor.YELLOW + "House Profit: " + ChatColor.WHITE + plugin.getHouseProfit());
    }

    private void handleCoinFlipGameSelectionClick(Player player, ItemStack clickedItem, int slot) {
        if (clickedItem == null) return;
        
        if (clickedItem.getType() == Material.PLAYER_HEAD) {
            // Finds the creator among online players by the exact name shown on the head.
            String playerName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
            Player creator = Bukkit.getPlayer(playerName);
            
            if (creator == null) {
                player.sendMessage(ChatColor.RED + "That player is no longer online!");
                return;
            }
            
            joinCoinFlipGame(player, creator);
        }
    }
    
    /**
     * The challenger pays the same stake as the creator, and the flip is settled 40 ticks later.
     */
    void joinCoinFlipGame(Player challenger, Player creator) {
        if (challenger.getUniqueId().equals(creator.getUniqueId())) {
            challenger.sendMessage(ChatColor.RED + "You cannot join your own coin flip game!");
            return;
        }
        
        // A game stays pending for the 40 ticks before its flip, but one that has an opponent is taken.
        CoinFlipZ.CoinFlipGame game = plugin.getPendingCoinFlips().get(creator.getUniqueId());
        if (game == null || game.getOpponent() != null) {
            challenger.sendMessage(ChatColor.RED + "That coin flip game no longer exists!");
            return;
        }
        
        double betAmount = game.getBetAmount();
        
        if (!CoinFlipZ.getEconomy().has(challenger, betAmount)) {
            challenger.sendMessage(ChatColor.RED + "You don't have enough money to join this game!");
            return;
        }
        
        CoinFlipZ.getEconomy().withdrawPlayer(challenger, betAmount);
        
        // Setting an opponent marks the game as taken, so other join attempts and the quit refund
        // both pass over it.
        game.setOpponent(challenger.getUniqueId());
        
        creator.sendMessage(ChatColor.GOLD + challenger.getName() + " has joined your coin flip game!");
        challenger.sendMessage(ChatColor.GOLD + "You joined " + creator.getName() + "'s coin flip game!");
        
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Even odds. The prize is both stakes less the house edge, so 50 each with a 5% edge
            // pays 100 × 0.95 = 95.
            boolean creatorWins = random.nextBoolean();
            Player winner = creatorWins ? creator : challenger;
            Player loser = creatorWins ? challenger : creator;
            
            double houseEdge = plugin.getConfig().getDouble("house-edge-percentage", 5.0) / 100.0;
            double prize = (betAmount * 2) * (1 - houseEdge);
            
            CoinFlipZ.getEconomy().depositPlayer(winner, prize);
            plugin.recordGame(betAmount, prize, winner.getUniqueId(), creator.getUniqueId(), challenger.getUniqueId());
            
            Bukkit.broadcastMessage(ChatColor.GOLD + "[CoinFlipZ] " + ChatColor.YELLOW + 
                    winner.getName() + " won " + prize + " in a coin flip against " + loser.getName() + "!");
            
            // The two-argument remove deletes the entry only if it still maps to this game, so a
            // newer game stored under the same creator key survives.
            plugin.getPendingCoinFlips().remove(creator.getUniqueId(), game);
            
        }, 40L);
    }
    
    /**
     * Bet type and chosen number for a roulette bet that is waiting for its amount in chat.
     * Non-number bets carry -1.
     */
    private class BetInputState {
        private final String betType;
        private final int number;
        
        public BetInputState(String betType, int number) {
            this.betType = betType;
            this.number = number;
        }
        
        public String getBetType() {
            return betType;
        }
        
        public int getNumber() {
            return number;
        }
    }
}
