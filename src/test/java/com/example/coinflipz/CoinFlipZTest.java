/*
 * Drives CoinFlipZ end to end on a Server built in a fresh temporary folder, with a Vault economy
 * enabled before the plug-in loads so that the plug-in can find the Economy service. Each test
 * joins players with a starting balance and acts through performCommand, click (an
 * InventoryClickEvent on one slot) and chat (an AsyncPlayerChatEvent). It then checks Vault
 * balances and the text captured from System.out, which said() drains so that each check sees only
 * what was printed since the previous drain. Delayed work runs only when a test calls server.tick,
 * so each test decides exactly when a coin flip settles or a roulette spin pays.
 */
package com.example.coinflipz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.Vault;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the plug-in as the console does: loaded from plugin.yml on the stand-in server after the Vault stand-in,
// with players typing commands, clicking slots and chatting; what they are sent is read from standard output.
class CoinFlipZTest {
    /**
     * A new folder for each test, so config.yml is written afresh with its default bounds of 10.0
     * and 10000.0.
     */
    @TempDir
    File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real standard output, kept so restore() can put it back after each test.
     */
    private final PrintStream console = System.out;
    private Server server;
    private Vault vault;
    private CoinFlipZ plugin;

    @BeforeEach
    void start() throws Exception {
        // Redirected before anything loads, so messages sent during enabling are captured too.
        System.setOut(new PrintStream(out, true));
        server = new Server(folder);
        vault = new Vault();
        // Vault must be enabled first: it registers the Economy service in onEnable, and without
        // it the plug-in disables itself (see disablesWithoutVault).
        server.enable(vault, "Vault");
        plugin = (CoinFlipZ) server.load();
    }

    @AfterEach
    void restore() {
        System.setOut(console);
    }

    /**
     * A new name starts at 0 in the Vault, so the deposit makes the balance exactly the given
     * amount.
     */
    private Player join(String name, double balance) {
        Player player = server.join(name);
        vault.depositPlayer(player, balance);
        return player;
    }

    // What was printed since the last call.
    private String said() {
        String text = out.toString();
        out.reset();
        return text;
    }

    private void click(Player player, int slot) {
        server.callEvent(new InventoryClickEvent(player, slot));
    }

    private AsyncPlayerChatEvent chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        server.callEvent(event);
        return event;
    }

    private String title(Player player) {
        // Null when nothing is open, so a test can tell that a click closed the menu.
        return player.openInventory == null ? null : ChatColor.stripColor(player.openInventory.getTitle());
    }

    @Test
    void enablesWithVaultAndOpensTheMainMenu() {
        assertTrue(new File(folder, "CoinFlipZ/config.yml").exists());
        Player alice = join("Alice", 0);
        for (String command : new String[] {"cfz", "coinflipz"}) {
            alice.closeInventory();
            alice.performCommand(command);
            assertEquals("CoinFlipZ - Main Menu", title(alice));
            assertEquals(27, alice.openInventory.getSize());
            // Both the /cfz and /coinflipz labels must print the same menu, which
            // Player.openInventory lists by slot with each item's lore.
            assertTrue(said().contains("[11] Coin Flip [Challenge someone to a coin flip!, 50/50 chance to double your bet.] [15] Roulette ["));
        }
        InventoryClickEvent click = new InventoryClickEvent(alice, 4);
        server.callEvent(click);
        // Clicks in the plug-in's menu are cancelled, so items cannot be taken out of it, even
        // from slot 4.
        assertTrue(click.cancelled);
        alice.performCommand("cfz dance");
        // A lambda sender is not a Player, so the plug-in refuses it; its message is printed bare,
        // without a name prefix.
        server.dispatchCommand(message -> System.out.println(ChatColor.stripColor(message)), "cfz");
        assertEquals("[Alice] Unknown command. Use /cfz for the main menu.\nThis command can only be executed by players.\n", said());
    }

    @Test
    void disablesWithoutVault() throws Exception {
        List<LogRecord> log = new ArrayList<>();
        Logger.getLogger("CoinFlipZ").addHandler(new Handler() {
            public void publish(LogRecord record) {
                log.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // Building a second Server repoints Bukkit.server at it, and nothing is enabled there, so
        // no Economy service is registered.
        Server bare = new Server(new File(folder, "bare"));
        assertFalse(bare.load().enabled);
        assertEquals(Level.SEVERE, log.get(0).getLevel());
        assertEquals("Vault or compatible economy plugin not found! Disabling CoinFlipZ.", log.get(0).getMessage());
        Player alice = bare.join("Alice");
        alice.performCommand("cfz");
        // The disabled plug-in opens no menu for /cfz.
        assertNull(alice.openInventory);
    }

    @Test
    void coinFlipIsCreatedWithinTheBetBounds() {
        Player alice = join("Alice", 1000);
        Player carl = join("Carl", 5);
        alice.performCommand("cfz coinflip");
        alice.performCommand("cfz coinflip abc");
        alice.performCommand("cfz coinflip 9.99");
        alice.performCommand("cfz coinflip 10000.01");
        carl.performCommand("cfz coinflip 10");
        // Each refusal in order: no amount, not a number, 9.99 below the 10.0 minimum, 10000.01
        // above the 10000.0 maximum, and Carl's 5 not covering 10.
        assertEquals("[Alice] Usage: /cfz coinflip <amount>\n[Alice] Please enter a valid number.\n[Alice] Minimum bet is 10.0!\n"
                + "[Alice] Maximum bet is 10000.0!\n[Carl] You don't have enough money!\n", said());
        // Refused bets withdraw nothing.
        assertEquals(1000, vault.getBalance(alice));
        assertEquals(5, vault.getBalance(carl));
        alice.performCommand("cfz coinflip 100");
        assertEquals(900, vault.getBalance(alice));
        assertEquals("[broadcast] [CoinFlipZ] Alice has started a coin flip game with a bet of 100.0! Type /cfz join Alice to accept"
                + " the challenge!\n[Alice] Coin flip game created! Waiting for an opponent...\n", said());
        // A second game while one is pending replaces it: 900 + 100 refunded - 50 staked = 950.
        alice.performCommand("cfz coinflip 50");
        assertEquals(950, vault.getBalance(alice));
    }

    @Test
    void coinFlipIsJoinedFromTheMenuAndSettledAfter40Ticks() {
        Player alice = join("Alice", 1000);
        Player bob = join("Bob", 500);
        Player carl = join("Carl", 50);
        bob.performCommand("cfz");
        // Slot 11 of the main menu lists the coin flip games; with none it only sends a hint.
        click(bob, 11);
        assertTrue(said().endsWith("[Bob] There are no active coin flip games. Start one with /cfz coinflip <amount>\n"));
        alice.performCommand("cfz coinflip 100");
        // Each player opens the game list and clicks slot 0, Alice's game: Alice may not join her
        // own, Carl's 50 is under the 100 bet, and Bob joins and pays 500 - 100 = 400.
        for (Player player : List.of(alice, carl, bob)) {
            player.performCommand("cfz");
            click(player, 11);
            click(player, 0);
        }
        String text = said();
        assertTrue(text.contains("[Bob] opens CoinFlipZ - Coin Flip Games: [0] Alice [Bet Amount: 100.0, Click to join!]\n"));
        assertTrue(text.contains("[Alice] You cannot join your own coin flip game!\n"));
        assertTrue(text.contains("[Carl] You don't have enough money to join this game!\n"));
        assertEquals(50, vault.getBalance(carl));
        assertEquals(400, vault.getBalance(bob));
        // Settlement is due 40 ticks after the join, so after 39 ticks nobody has won yet.
        server.tick(39);
        assertFalse(said().contains("won"));
        server.tick(1);
        assertSettled(alice, bob);
    }

    @Test
    void coinFlipIsJoinedByCommandOnlyOnce() {
        Player alice = join("Alice", 1000);
        Player bob = join("Bob", 500);
        Player carl = join("Carl", 500);
        alice.performCommand("cfz coinflip 100");
        // Drains the creation broadcast so that the next check sees only the join replies.
        said();
        bob.performCommand("cfz join");
        bob.performCommand("cfz join Nobody");
        bob.performCommand("cfz join Alice");
        carl.performCommand("cfz join Alice");
        // A name with no online player gives "no longer online", and once Bob has joined, the game
        // is gone for Carl.
        assertEquals("[Bob] Usage: /cfz join <player>\n[Bob] That player is no longer online!\n[Alice] Bob has joined your coin flip game!\n"
                + "[Bob] You joined Alice's coin flip game!\n[Carl] That coin flip game no longer exists!\n", said());
        // Carl's failed join takes nothing from him.
        assertEquals(500, vault.getBalance(carl));
        server.tick(40);
        assertSettled(alice, bob);
    }

    // The creator started with 1000 and the challenger with 500, and both staked 100: the winner gets 190, and
    // the house keeps 10.
    private void assertSettled(Player creator, Player challenger) {
        // The flip is random, so the winner is read off the balance: creator wins 900 + 190 = 1090
        // and the challenger stays at 400; otherwise 400 + 190 = 590 and the creator stays at 900.
        boolean creatorWon = vault.getBalance(creator) == 1090;
        assertEquals(creatorWon ? 400 : 590, vault.getBalance(challenger));
        assertEquals(creatorWon ? 1090 : 900, vault.getBalance(creator));
        Player winner = creatorWon ? creator : challenger;
        Player loser = creatorWon ? challenger : creator;
        // A settled game is removed from the pending games.
        assertTrue(plugin.getPendingCoinFlips().isEmpty());
        winner.performCommand("cfz stats");
        loser.performCommand("cfz stats");
        // An op has every permission; slot 13 of the admin panel prints the global stats.
        Player admin = join("Admin", 0);
        admin.op = true;
        admin.performCommand("cfz admin");
        click(admin, 13);
        String text = said();
        assertTrue(text.contains("[broadcast] [CoinFlipZ] " + winner.getName() + " won 190.0 in a coin flip against " + loser.getName() + "!"));
        // The winner's net profit is 190 - 100 = 90; the loser's is the lost stake, -100.
        assertTrue(text.contains(stats(winner, 1, 1, 100, 90)));
        assertTrue(text.contains(stats(loser, 1, 0, 100, -100)));
        // Total wagered is both stakes, 2 × 100 = 200, and the house keeps 200 - 190 = 10.
        assertTrue(text.endsWith("[Admin] Total Games Played: 1\n[Admin] Total Money Wagered: 200.0\n[Admin] House Profit: 10.0\n"));
    }

    // The lines of /cfz stats.
    private String stats(Player player, int played, int won, double wagered, double profit) {
        String name = "[" + player.getName() + "] ";
        // The double parameters print as "100.0" or "-100.0", the form the plug-in's stats lines
        // use.
        return name + "===== Your CoinFlipZ Stats =====\n" + name + "Games Played: " + played + "\n" + name + "Games Won: " + won + "\n"
                + name + "Total Wagered: " + wagered + "\n" + name + "Net Profit: " + profit + "\n";
    }

    @Test
    void rouletteTakesABetFromChatAndPaysTheSpin() {
        Player alice = join("Alice", 1000);
        alice.performCommand("cfz stats");
        assertEquals(stats(alice, 0, 0, 0, 0), said());
        alice.performCommand("cfz roulette");
        assertEquals("CoinFlipZ - Roulette Table", title(alice));
        alice.performCommand("cfz");
        click(alice, 15);
        assertEquals("CoinFlipZ - Roulette Table", title(alice));
        said();
        // Slot 53 spins the table; with no bet placed it only warns.
        click(alice, 53);
        // Slot 45 closes the table and asks for the amount in chat.
        click(alice, 45);
        assertNull(alice.openInventory);
        // The bet reply is cancelled, so it is never broadcast as chat, even when it is not a
        // number.
        assertTrue(chat(alice, "lots").cancelled);
        chat(alice, "5");
        chat(alice, "20000");
        chat(alice, "100");
        // One tick lets any work the chat handler scheduled run before its output is checked; only
        // 100, within 10.0 to 10000.0, is taken, on RED.
        server.tick(1);
        assertEquals("[Alice] No bets have been placed yet!\n[Alice] Please enter your bet amount in chat:\n[Alice] Please enter a valid number!\n"
                + "[Alice] Minimum bet is 10.0!\n[Alice] Maximum bet is 10000.0!\n[Alice] You placed a bet of 100.0 on RED\n", said());
        assertEquals(900, vault.getBalance(alice));
        // Within 10 ticks of the bet the table is shown again.
        server.tick(10);
        assertEquals("CoinFlipZ - Roulette Table", title(alice));
        click(alice, 9);
        chat(alice, "2000");
        server.tick(1);
        // 2000 exceeds the 900 left, so the bet is refused.
        assertTrue(said().endsWith("[Alice] You don't have enough money!\n"));
        alice.performCommand("cfz roulette");
        click(alice, 45);
        chat(alice, "100");
        server.tick(1);
        assertEquals(900, vault.getBalance(alice));
        alice.performCommand("cfz roulette");
        click(alice, 53);
        alice.performCommand("cfz stats");
        String text = said();
        Matcher landed = Pattern.compile("The ball landed on (\\d+)").matcher(text);
        assertTrue(landed.find());
        int result = Integer.parseInt(landed.group(1));
        // The spin pays on a nonzero even number and 0 loses; a win gives 900 + 190 = 1090 and a
        // net profit of 90, while a loss leaves 900 and -100.
        boolean won = result != 0 && result % 2 == 0;
        assertEquals(won ? 1090 : 900, vault.getBalance(alice));
        assertTrue(text.endsWith(stats(alice, 1, won ? 1 : 0, 100, won ? 90 : -100)));
        // Forty ticks after the spin the table is shown again.
        server.tick(40);
        assertEquals("CoinFlipZ - Roulette Table", title(alice));
    }

    @Test
    void adminPanelTogglesAndConfiguresThePlugin() throws IOException {
        Player bob = join("Bob", 0);
        Player alice = join("Alice", 1000);
        bob.performCommand("cfz admin");
        bob.performCommand("cfz reload");
        bob.performCommand("cfz config coinflip.min-bet 50");
        // Without op, the admin, reload and config commands are each refused.
        assertEquals("[Bob] You don't have permission to use this command.\n".repeat(3), said());
        bob.op = true;
        bob.performCommand("cfz admin");
        String panel = "[Bob] opens CoinFlipZ - Admin Panel: [11] Toggle Plugin [13] Global Stats [15] Settings\n";
        assertEquals(panel, said());
        click(bob, 11);
        alice.performCommand("cfz coinflip 100");
        alice.performCommand("cfz");
        bob.performCommand("cfz admin");
        // While toggled off, /cfz coinflip and /cfz are refused, but /cfz admin still opens the
        // panel so the plug-in can be turned back on.
        assertEquals("[Bob] Plugin disabled!\n" + "[Alice] CoinFlipZ is currently disabled.\n".repeat(2) + panel, said());
        click(bob, 11);
        alice.performCommand("cfz coinflip 100");
        // Once toggled back on, the 100 stake is taken again.
        assertEquals(900, vault.getBalance(alice));
        click(bob, 15);
        bob.performCommand("cfz config coinflip.min-bet");
        // The value is stored and echoed as a double, 50.0; the 20 bet after the reload is then
        // below the new minimum.
        bob.performCommand("cfz config coinflip.min-bet 50");
        bob.performCommand("cfz reload");
        alice.performCommand("cfz coinflip 20");
        assertTrue(said().endsWith("[Bob] Editing settings via commands. Use /cfz config <key> <value>\n[Bob] Usage: /cfz config <key> <value>\n"
                + "[Bob] Set coinflip.min-bet to 50.0!\n[Bob] CoinFlipZ configuration reloaded!\n[Alice] Minimum bet is 50.0!\n"));
        File config = new File(folder, "CoinFlipZ/config.yml");
        // Relies on the saved file holding "min-bet: 50.0"; the plain integer 500 written in its
        // place is still read as 500.0 after the reload.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("min-bet: 50.0", "min-bet: 500"));
        bob.performCommand("cfz reload");
        alice.performCommand("cfz coinflip 100");
        assertEquals("[Bob] CoinFlipZ configuration reloaded!\n[Alice] Minimum bet is 500.0!\n", said());
    }

    @Test
    void quittingReturnsThePendingStakeAndDropsTheBetPrompt() {
        Player alice = join("Alice", 1000);
        alice.performCommand("cfz coinflip 100");
        alice.performCommand("cfz roulette");
        // Slot 45 leaves Alice waiting to type a roulette bet in chat.
        click(alice, 45);
        said();
        // Quitting refunds the 100 pending stake, 900 + 100 = 1000.
        server.quit(alice);
        assertEquals(1000, vault.getBalance(alice));
        assertEquals("[broadcast] [CoinFlipZ] Alice's coin flip game was cancelled because they left the server.\n", said());
        // Rejoining under the same name gives the same UUID and balance; the chat is no longer
        // taken as a bet, so it is not cancelled and nothing is withdrawn.
        assertFalse(chat(server.join("Alice"), "100").cancelled);
        assertEquals(1000, vault.getBalance(alice));
        Player bob = join("Bob", 500);
        Player carl = join("Carl", 500);
        bob.performCommand("cfz coinflip 100");
        carl.performCommand("cfz join Bob");
        server.quit(bob);
        server.tick(40);
        // A joined game still settles after its creator quits: 500 + 500 - 10 kept by the house =
        // 990.
        assertEquals(990, vault.getBalance(bob) + vault.getBalance(carl));
    }

    @Test
    void shutdownReturnsEveryPendingStake() {
        Player alice = join("Alice", 1000);
        Player bob = join("Bob", 500);
        Player carl = join("Carl", 500);
        alice.performCommand("cfz coinflip 100");
        bob.performCommand("cfz coinflip 200");
        carl.performCommand("cfz join Bob");
        server.quit(bob);
        said();
        // Stopping disables the plug-in, which refunds every stake still held: Alice's open game
        // and the joined game of Bob and Carl, even though Bob has left.
        server.stop();
        assertEquals(1000, vault.getBalance(alice));
        assertEquals(500, vault.getBalance(bob));
        assertEquals(500, vault.getBalance(carl));
        assertTrue(said().contains("[Alice] All CoinFlipZ games have been cancelled due to server shutdown.\n"));
    }
}
