/*
 * Runs a gambling plugin for a Bukkit server that moves money through a Vault economy. onEnable
 * finds the economy provider, then registers the listener and this class as the command executor.
 * onCommand sends each subcommand to a menu builder, coin-flip creation, the stats display or
 * config edits. Pending coin flips, roulette tables and per-player stats sit in UUID-keyed maps
 * kept in memory, with public getters for the flip and roulette maps. recordGame updates both
 * player and server-wide totals after a game settles. A coin-flip stake is withdrawn when the game
 * is created, and is returned when that game is replaced before anyone joins or when the server
 * shuts down.
 */
package com.example.coinflipz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinFlipZ extends JavaPlugin {
    /**
     * Static so getEconomy can hand the provider out without a plugin instance. It stays null
     * until setupEconomy succeeds, and every money call in this class assumes onEnable got past
     * that check.
     */
    private static Economy econ = null;
    /**
     * Keyed by the creator's UUID, so each creator has at most one entry. The game's opponent is
     * null until someone joins.
     */
    private final HashMap<UUID, CoinFlipGame> pendingCoinFlips = new HashMap<>();
    /**
     * Roulette tables keyed by a player's UUID. onDisable empties this map without touching the
     * economy.
     */
    private final HashMap<UUID, RouletteGame> activeRoulettes = new HashMap<>();
    /**
     * Filled lazily by recordGame. A player with no entry has never had a game recorded.
     */
    private final HashMap<UUID, PlayerStats> playerStats = new HashMap<>();
    /**
     * Server-wide counters that start at zero on each enable. houseProfit is the sum of all stakes
     * minus all payouts passed to recordGame.
     */
    private int totalGamesPlayed;
    private double totalMoneyWagered;
    private double houseProfit;
    private final Random random = new Random();
    /**
     * Kept so the join subcommand can hand the work to the listener instead of doing it here.
     */
    private CoinFlipZListener listener;

    /**
     * The order matters: config first so later lookups see defaults, then the economy, and only
     * then the listener and commands. If the economy step fails, nothing is registered.
     */
    @Override
    public void onEnable() {
        // Save default config if it doesn't exist
        saveDefaultConfig();
        
        // Setup economy
        if (!setupEconomy()) {
            getLogger().severe("Vault or compatible economy plugin not found! Disabling CoinFlipZ.");
            // The return after disablePlugin stops the listener and executors from being attached
            // to a plugin that is already disabled.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Register listeners
        getServer().getPluginManager().registerEvents(listener = new CoinFlipZListener(this), this);
        
        // Register commands
        getCommand("coinflipz").setExecutor(this);
        getCommand("cfz").setExecutor(this);
        
        getLogger().info("CoinFlipZ has been enabled!");
    }

    /**
     * Runs on shutdown or plugin disable. It gives back every stake still held in pending games,
     * since the in-memory maps do not survive.
     */
    @Override
    public void onDisable() {
        // Return the stakes of pending games, also to players who are offline; a joined game's flip no longer runs
        for (CoinFlipGame game : pendingCoinFlips.values()) {
            // getOfflinePlayer lets the deposit go through even when the creator has logged off.
            econ.depositPlayer(Bukkit.getOfflinePlayer(game.getCreator()), game.getBetAmount());
            // A joined game holds a second stake of the same betAmount, so the opponent gets that
            // amount back too.
            if (game.getOpponent() != null) {
                econ.depositPlayer(Bukkit.getOfflinePlayer(game.getOpponent()), game.getBetAmount());
            }
            // Only the creator is told, and only if online. Bukkit.getPlayer returns null for
            // offline players.
            Player player = Bukkit.getPlayer(game.getCreator());
            if (player != null) {
                player.sendMessage(ChatColor.RED + "All CoinFlipZ games have been cancelled due to server shutdown.");
            }
        }
        pendingCoinFlips.clear();
        activeRoulettes.clear();
        
        getLogger().info("CoinFlipZ has been disabled!");
    }

    /**
     * Two checks: the Vault plugin must be loaded, and some plugin must have registered an Economy
     * service. A registration whose provider is null also counts as failure.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    public static Economy getEconomy() {
        return econ;
    }

    /**
     * Every branch returns true, so Bukkit never prints the command's usage text. Replies are sent
     * directly instead. Console senders are turned away because every subcommand works on a
     * Player.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be executed by players.");
            return true;
        }

        // While the admin panel has the plugin turned off, only admin, reload and config still answer.
        if (!getConfig().getBoolean("enabled", true) && (args.length == 0 || !args[0].toLowerCase().matches("admin|reload|config"))) {
            player.sendMessage(ChatColor.RED + "CoinFlipZ is currently disabled.");
            return true;
        }

        if (args.length == 0) {
            // Open main menu
            openMainMenu(player);
            return true;
        }

        // Lower-casing lets "/cfz CoinFlip 50" reach the same case as "/cfz coinflip 50".
        switch (args[0].toLowerCase()) {
            case "coinflip":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /cfz coinflip <amount>");
                    return true;
                }
                
                try {
                    // Input like "abc" throws NumberFormatException, which is caught below. "50"
                    // parses to 50.0 and goes on to the bet-limit checks.
                    double amount = Double.parseDouble(args[1]);
                    createCoinFlipGame(player, amount);
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "Please enter a valid number.");
                }
                return true;
            
            case "join":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /cfz join <player>");
                    return true;
                }
                // The creator is looked up among online players only. The flip itself is settled
                // by the listener's joinCoinFlipGame.
                Player creator = Bukkit.getPlayer(args[1]);
                if (creator == null) {
                    player.sendMessage(ChatColor.RED + "That player is no longer online!");
                    return true;
                }
                listener.joinCoinFlipGame(player, creator);
                return true;
            
            case "roulette":
                openRouletteMenu(player);
                return true;
            
            case "stats":
                showPlayerStats(player);
                return true;
            
            case "admin":
                // admin, reload and config each repeat the same permission check before doing
                // anything.
                if (!player.hasPermission("coinflipz.admin")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                openAdminPanel(player);
                return true;
            
            case "reload":
                if (!player.hasPermission("coinflipz.admin")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                // reloadConfig rereads the file from disk, so in-memory changes made with set but
                // never saved are discarded.
                reloadConfig();
                player.sendMessage(ChatColor.GREEN + "CoinFlipZ configuration reloaded!");
                return true;
            
            case "config":
                if (!player.hasPermission("coinflipz.admin")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /cfz config <key> <value>");
                    return true;
                }
                // Numbers and true/false are stored as such, so that getDouble and getBoolean read them.
                Object value = args[2].matches("-?\\d+(\\.\\d+)?") ? Double.valueOf(args[2])
                        : args[2].matches("true|false") ? Boolean.valueOf(args[2]) : args[2];
                // Example: "/cfz config coinflip.min-bet 25" stores the Double 25.0 at the dotted
                // path coinflip.min-bet. "-5" also becomes a Double. "1e3" and "yes" match neither
                // pattern and stay Strings.
                getConfig().set(args[1], value);
                // Written to disk right away, so a later reload keeps the change.
                saveConfig();
                player.sendMessage(ChatColor.GREEN + "Set " + args[1] + " to " + value + "!");
                return true;
            
            default:
                player.sendMessage(ChatColor.RED + "Unknown command. Use /cfz for the main menu.");
                return true;
        }
    }

    /**
     * Builds a three-row, 27-slot menu. It fills every slot with a blank-named pane, then
     * overwrites slots 11 and 15 in the middle row with the two game icons.
     */
    private void openMainMenu(Player player) {
        Inventory menu = Bukkit.createInventory(null, 27, ChatColor.GOLD + "CoinFlipZ - Main Menu");
        
        // Set glass panes as background
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        
        // The filler goes in first so the later setItem calls replace it only in the icon slots.
        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }
        
        // Add CoinFlip item
        ItemStack coinflipItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta coinflipMeta = coinflipItem.getItemMeta();
        coinflipMeta.setDisplayName(ChatColor.YELLOW + "Coin Flip");
        ArrayList<String> coinflipLore = new ArrayList<>();
        coinflipLore.add(ChatColor.GRAY + "Challenge someone to a coin flip!");
        coinflipLore.add(ChatColor.GRAY + "50/50 chance to double your bet.");
        coinflipMeta.setLore(coinflipLore);
        coinflipItem.setItemMeta(coinflipMeta);
        menu.setItem(11, coinflipItem);
        
        // Add Roulette item
        ItemStack rouletteItem = new ItemStack(Material.EMERALD);
        ItemMeta rouletteMeta = rouletteItem.getItemMeta();
        rouletteMeta.setDisplayName(ChatColor.GREEN + "Roulette");
        ArrayList<String> rouletteLore = new ArrayList<>();
        rouletteLore.add(ChatColor.GRAY + "Play roulette with multiple players!");
        rouletteLore.add(ChatColor.GRAY + "Place bets on numbers, colors, and more.");
        rouletteMeta.setLore(rouletteLore);
        rouletteItem.setItemMeta(rouletteMeta);
        menu.setItem(15, rouletteItem);
        
        player.openInventory(menu);
    }

    /**
     * Steps run in order: bet limits, balance, withdrawal, storing the game, then announcements.
     * With the defaults of 10 and 10000, a bet of 5 or 20000 is rejected before any money moves,
     * while 10 and 10000 are both accepted.
     */
    private void createCoinFlipGame(Player player, double amount) {
        // Check if amount is valid
        double minBet = getConfig().getDouble("coinflip.min-bet", 10);
        if (amount < minBet) {
            player.sendMessage(ChatColor.RED + "Minimum bet is " + minBet + "!");
            return;
        }
        
        double maxBet = getConfig().getDouble("coinflip.max-bet", 10000);
        if (amount > maxBet) {
            player.sendMessage(ChatColor.RED + "Maximum bet is " + maxBet + "!");
            return;
        }
        
        // Check if player has enough money
        if (!econ.has(player, amount)) {
            player.sendMessage(ChatColor.RED + "You don't have enough money!");
            return;
        }
        
        // Withdraw money
        econ.withdrawPlayer(player, amount);
        
        // Create pending game
        CoinFlipGame game = new CoinFlipGame(player.getUniqueId(), amount);
        // Games are keyed by creator UUID, so each creator holds at most one entry: a game that no one has
        // joined yet and that this one replaces gets its stake back.
        CoinFlipGame replaced = pendingCoinFlips.put(player.getUniqueId(), game);
        // Example: a creator stakes 100, then starts a 200 game before anyone joins. The 200 is
        // withdrawn, the new game replaces the old one, and the 100 is deposited back.
        if (replaced != null && replaced.getOpponent() == null) {
            econ.depositPlayer(player, replaced.getBetAmount());
        }
        
        // Announce to all players
        Bukkit.broadcastMessage(ChatColor.GOLD + "[CoinFlipZ] " + ChatColor.YELLOW + player.getName() + 
                " has started a coin flip game with a bet of " + amount + "! " +
                "Type /cfz join " + player.getName() + " to accept the challenge!");
        
        player.sendMessage(ChatColor.GREEN + "Coin flip game created! Waiting for an opponent...");
    }

    /**
     * Builds a six-row, 54-slot table. Zero sits in top-row slot 4, numbers 1–36 fill slots 9–44,
     * and the bottom row holds the four bet buttons and the spin button at even slots 45–53.
     */
    private void openRouletteMenu(Player player) {
        Inventory menu = Bukkit.createInventory(null, 54, ChatColor.GOLD + "CoinFlipZ - Roulette Table");
        
        // Set the background
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        
        for (int i = 0; i < 54; i++) {
            menu.setItem(i, filler);
        }
        
        // Create roulette board
        // Green zero
        ItemStack zeroItem = new ItemStack(Material.LIME_WOOL);
        ItemMeta zeroMeta = zeroItem.getItemMeta();
        zeroMeta.setDisplayName(ChatColor.GREEN + "0");
        zeroItem.setItemMeta(zeroMeta);
        menu.setItem(4, zeroItem);
        
        // Red and black numbers 1-27
        int[] slots = {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
        for (int i = 1; i <= 27; i++) {
            Material material;
            ChatColor color;
            // Colour follows parity only: 2 is red wool and 3 is black. The same rule repeats for
            // 28–36.
            if (i % 2 == 0) {
                material = Material.RED_WOOL;
                color = ChatColor.RED;
            } else {
                material = Material.BLACK_WOOL;
                color = ChatColor.DARK_GRAY;
            }
            
            ItemStack numberItem = new ItemStack(material);
            ItemMeta numberMeta = numberItem.getItemMeta();
            numberMeta.setDisplayName(color + String.valueOf(i));
            numberItem.setItemMeta(numberMeta);
            menu.setItem(slots[i-1], numberItem);
        }
        
        // Continue with numbers 28-36
        int[] row4Slots = {36, 37, 38, 39, 40, 41, 42, 43, 44};
        for (int i = 28; i <= 36; i++) {
            Material material;
            ChatColor color;
            if (i % 2 == 0) {
                material = Material.RED_WOOL;
                color = ChatColor.RED;
            } else {
                material = Material.BLACK_WOOL;
                color = ChatColor.DARK_GRAY;
            }
            
            ItemStack numberItem = new ItemStack(material);
            ItemMeta numberMeta = numberItem.getItemMeta();
            numberMeta.setDisplayName(color + String.valueOf(i));
            numberItem.setItemMeta(numberMeta);
            menu.setItem(row4Slots[i-28], numberItem);
        }
        
        // Betting options
        ItemStack redBet = new ItemStack(Material.RED_DYE);
        ItemMeta redMeta = redBet.getItemMeta();
        redMeta.setDisplayName(ChatColor.RED + "Bet on RED");
        redBet.setItemMeta(redMeta);
        menu.setItem(45, redBet);
        
        ItemStack blackBet = new ItemStack(Material.BLACK_DYE);
        ItemMeta blackMeta = blackBet.getItemMeta();
        // White text keeps BLACK readable on the dark tooltip.
        blackMeta.setDisplayName(ChatColor.WHITE + "Bet on BLACK");
        blackBet.setItemMeta(blackMeta);
        menu.setItem(47, blackBet);
        
        ItemStack evenBet = new ItemStack(Material.PAPER);
        ItemMeta evenMeta = evenBet.getItemMeta();
        evenMeta.setDisplayName(ChatColor.WHITE + "Bet on EVEN");
        evenBet.setItemMeta(evenMeta);
        menu.setItem(49, evenBet);
        
        ItemStack oddBet = new ItemStack(Material.PAPER);
        ItemMeta oddMeta = oddBet.getItemMeta();
        oddMeta.setDisplayName(ChatColor.WHITE + "Bet on ODD");
        oddBet.setItemMeta(oddMeta);
        menu.setItem(51, oddBet);
        
        // Spin button
        ItemStack spinButton = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta spinMeta = spinButton.getItemMeta();
        spinMeta.setDisplayName(ChatColor.GREEN + "SPIN THE WHEEL");
        spinButton.setItemMeta(spinMeta);
        menu.setItem(53, spinButton);
        
        player.openInventory(menu);
    }

    private void showPlayerStats(Player player) {
        // The default object is not put into the map, so a player with no record sees four zeros
        // and the map stays unchanged.
        PlayerStats stats = playerStats.getOrDefault(player.getUniqueId(), new PlayerStats());
        player.sendMessage(ChatColor.GOLD + "===== " + ChatColor.YELLOW + "Your CoinFlipZ Stats" + ChatColor.GOLD + " =====");
        player.sendMessage(ChatColor.YELLOW + "Games Played: " + ChatColor.WHITE + stats.gamesPlayed);
        player.sendMessage(ChatColor.YELLOW + "Games Won: " + ChatColor.WHITE + stats.gamesWon);
        player.sendMessage(ChatColor.YELLOW + "Total Wagered: " + ChatColor.WHITE + stats.totalWagered);
        player.sendMessage(ChatColor.YELLOW + "Net Profit: " + ChatColor.WHITE + stats.netProfit);
    }

    /**
     * Same layout as the main menu, but with red filler and three option icons at slots 11, 13 and
     * 15.
     */
    private void openAdminPanel(Player player) {
        Inventory menu = Bukkit.createInventory(null, 27, ChatColor.RED + "CoinFlipZ - Admin Panel");
        
        // Set the background
        ItemStack filler = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        
        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }
        
        // Add admin options
        ItemStack toggleItem = new ItemStack(Material.LEVER);
        ItemMeta toggleMeta = toggleItem.getItemMeta();
        toggleMeta.setDisplayName(ChatColor.YELLOW + "Toggle Plugin");
        toggleItem.setItemMeta(toggleMeta);
        menu.setItem(11, toggleItem);
        
        ItemStack statsItem = new ItemStack(Material.BOOK);
        ItemMeta statsMeta = statsItem.getItemMeta();
        statsMeta.setDisplayName(ChatColor.YELLOW + "Global Stats");
        statsItem.setItemMeta(statsMeta);
        menu.setItem(13, statsItem);
        
        ItemStack settingsItem = new ItemStack(Material.REDSTONE_TORCH);
        ItemMeta settingsMeta = settingsItem.getItemMeta();
        settingsMeta.setDisplayName(ChatColor.YELLOW + "Settings");
        settingsItem.setItemMeta(settingsMeta);
        menu.setItem(15, settingsItem);
        
        player.openInventory(menu);
    }

    /**
     * Returns the live map, not a copy. Changes made through it change what onDisable refunds.
     */
    public HashMap<UUID, CoinFlipGame> getPendingCoinFlips() {
        return pendingCoinFlips;
    }

    public HashMap<UUID, RouletteGame> getActiveRoulettes() {
        return activeRoulettes;
    }

    public int getTotalGamesPlayed() {
        return totalGamesPlayed;
    }

    public double getTotalMoneyWagered() {
        return totalMoneyWagered;
    }

    public double getHouseProfit() {
        return houseProfit;
    }

    /**
     * Records one settled game in which each of the players staked bet and the winner, if there is one, was
     * paid payout.
     */
    public void recordGame(double bet, double payout, UUID winner, UUID... players) {
        // Example: two players each stake 100 and the winner is paid 200. totalMoneyWagered rises
        // by 200, houseProfit rises by 200 and then falls by 200, the winner's netProfit ends at
        // +100 and the loser's at -100.
        totalGamesPlayed++;
        // Each listed player counts one game and one stake. A UUID listed twice is charged twice.
        for (UUID playerId : players) {
            PlayerStats stats = playerStats.computeIfAbsent(playerId, id -> new PlayerStats());
            stats.gamesPlayed++;
            stats.totalWagered += bet;
            stats.netProfit -= bet;
            totalMoneyWagered += bet;
            houseProfit += bet;
        }
        if (winner != null) {
            // The winner must be one of players, because this get relies on the loop above having
            // created the winner's entry.
            playerStats.get(winner).gamesWon++;
            playerStats.get(winner).netProfit += payout;
            houseProfit -= payout;
        }
    }

    // Inner class to track a player's stats
    public class PlayerStats {
        private int gamesPlayed;
        private int gamesWon;
        private double totalWagered;
        private double netProfit;
    }

    // Inner class to track coin flip games
    public class CoinFlipGame {
        private final UUID creator;
        private final double betAmount;
        private UUID opponent;
        
        public CoinFlipGame(UUID creator, double betAmount) {
            this.creator = creator;
            this.betAmount = betAmount;
        }
        
        public UUID getCreator() {
            return creator;
        }
        
        public double getBetAmount() {
            return betAmount;
        }
        
        public UUID getOpponent() {
            return opponent;
        }
        
        public void setOpponent(UUID opponent) {
            this.opponent = opponent;
        }
    }
    
    // Inner class to track roulette games
    public class RouletteGame {
        private final UUID creator;
        private final HashMap<UUID, RouletteBet> bets;
        private boolean isSpinning;
        
        public RouletteGame(UUID creator) {
            this.creator = creator;
            this.bets = new HashMap<>();
            this.isSpinning = false;
        }
        
        public UUID getCreator() {
            return creator;
        }
        
        public HashMap<UUID, RouletteBet> getBets() {
            return bets;
        }
        
        public boolean isSpinning() {
            return isSpinning;
        }
        
        public void setSpinning(boolean spinning) {
            this.isSpinning = spinning;
        }
        
        /**
         * A second bet from the same player replaces the first in the map; the first is returned so that its stake
         * can be given back.
         */
        public RouletteBet addBet(UUID player, RouletteBet bet) {
            return bets.put(player, bet);
        }
    }
    
    // Class to represent a roulette bet
    public class RouletteBet {
        private final String betType;
        private final int number;
        private final double amount;
        
        public RouletteBet(String betType, int number, double amount) {
            this.betType = betType;
            this.number = number;
            this.amount = amount;
        }
        
        public String getBetType() {
            return betType;
        }
        
        public int getNumber() {
            return number;
        }
        
        public double getAmount() {
            return amount;
        }
    }
}
