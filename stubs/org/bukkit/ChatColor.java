// Stand-in for Bukkit's ChatColor: the colours the plug-in uses, as the section-sign codes a client reads.
package org.bukkit;

public enum ChatColor {
    DARK_GRAY('8'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e'), GOLD('6'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }
}
