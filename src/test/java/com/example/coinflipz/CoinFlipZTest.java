package com.example.coinflipz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
    @TempDir
    File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private Server server;
    private Vault vault;
    private CoinFlipZ plugin;

    @BeforeEach
    void start() throws Exception {
        System.setOut(new PrintStream(out, true));
        server = new Server(folder);
        vault = new Vault();
        server.enable(vault, "Vault");
        plugin = (CoinFlipZ) server.load();
    }

    @AfterEach
    void restore() {
        System.setOut(console);
    }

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

    private String title(Player player) {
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
            assertTrue(said().contains("[11] Coin Flip [Challenge someone to a coin flip!, 50/50 chance to double your bet.] [15] Roulette ["));
        }
        InventoryClickEvent click = new InventoryClickEvent(alice, 4);
        server.callEvent(click);
        assertTrue(click.cancelled);
        alice.performCommand("cfz dance");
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
        Server bare = new Server(new File(folder, "bare"));
        assertFalse(bare.load().enabled);
        assertEquals(Level.SEVERE, log.get(0).getLevel());
        assertEquals("Vault or compatible economy plugin not found! Disabling CoinFlipZ.", log.get(0).getMessage());
        Player alice = bare.join("Alice");
        alice.performCommand("cfz");
        assertNull(alice.openInventory);
    }
}
