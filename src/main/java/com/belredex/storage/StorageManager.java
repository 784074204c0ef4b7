/*
 * Keeps player mail and ignore pairs in one SQLite database, reached through a single JDBC
 * connection that the constructor opens before creating the tables. Every public method is
 * synchronized on the instance, so calls from different threads use that connection one at a time.
 * Mail is stored per recipient as a MiniMessage string and read back in timestamp order, while
 * each ignore row pairs a player with someone they ignore. SQL errors are logged and swallowed, so
 * callers get an empty list, false, or no effect instead of an exception.
 */
package com.belredex.storage;

import com.belredex.BelreDexPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public class StorageManager {
    private final BelreDexPlugin plugin;
    private final String dbPath;
    /**
     * Opened once by init and shared by every method; it stays null if DriverManager cannot open
     * the database.
     */
    private Connection conn;

    public StorageManager(BelreDexPlugin plugin) {
        this.plugin = plugin;
        // A missing or blank setting falls back to belredex.db inside the plugin data folder, so
        // "" resolves to that folder plus the separator plus belredex.db.
        String cfgPath = plugin.getConfig().getString("general.sqlite_file", "");
        if (cfgPath != null && !cfgPath.isBlank()) {
            this.dbPath = cfgPath;
            // ensure parent directory exists for provided path
            File dbFile = new File(this.dbPath);
            File parent = dbFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
        } else {
            File f = plugin.getDataFolder();
            if (!f.exists()) f.mkdirs();
            this.dbPath = f.getAbsolutePath() + File.separator + "belredex.db";
        }
        // Runs only after dbPath is fixed, because the JDBC URL is built from it.
        init();
    }

    private synchronized void init() {
        try {
            String url = "jdbc:sqlite:" + dbPath;
            conn = DriverManager.getConnection(url);
            try (Statement s = conn.createStatement()) {
                // ts holds epoch milliseconds from addMail, and getMail sorts on it.
                s.executeUpdate("CREATE TABLE IF NOT EXISTS mail (id INTEGER PRIMARY KEY AUTOINCREMENT,recipient TEXT NOT NULL,payload TEXT NOT NULL,ts INTEGER NOT NULL)");
                // The composite key allows each player and ignored pair only once, which lets
                // addIgnore use INSERT OR IGNORE for repeats.
                s.executeUpdate("CREATE TABLE IF NOT EXISTS ignores (player TEXT NOT NULL,ignored TEXT NOT NULL,PRIMARY KEY (player, ignored))");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize StorageManager: " + e.getMessage());
        }
    }

    public synchronized void addMail(UUID recipient, String senderName, String messagePlain) {
        if (recipient == null) return;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO mail (recipient, payload, ts) VALUES (?, ?, ?)")) {
            // The sender name and message go into plain text components, so their content is
            // serialized as literal text rather than read as formatting tags.
            String payload = plugin.miniMessage().serialize(Component.text("From " + senderName + ": ").append(Component.text(messagePlain)));
            ps.setString(1, recipient.toString());
            ps.setString(2, payload);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to add mail: " + e.getMessage());
        }
    }

    public synchronized List<String> getMail(UUID recipient) {
        List<String> out = new ArrayList<>();
        if (recipient == null) return out;
        // Ascending ts returns the oldest message first, and rows with equal timestamps have no
        // defined order.
        try (PreparedStatement ps = conn.prepareStatement("SELECT payload FROM mail WHERE recipient = ? ORDER BY ts ASC")) {
            ps.setString(1, recipient.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString("payload"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to fetch mail: " + e.getMessage());
        }
        return out;
    }

    public synchronized void clearMail(UUID recipient) {
        if (recipient == null) return;
        // Deletes every stored message for the recipient, including any added after an earlier
        // getMail call.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM mail WHERE recipient = ?")) {
            ps.setString(1, recipient.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to clear mail: " + e.getMessage());
        }
    }

    public synchronized void addIgnore(UUID player, UUID ignored) {
        if (player == null || ignored == null) return;
        // Adding a pair that already exists changes nothing and raises no error.
        try (PreparedStatement ps = conn.prepareStatement("INSERT OR IGNORE INTO ignores (player, ignored) VALUES (?, ?)")) {
            ps.setString(1, player.toString());
            ps.setString(2, ignored.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to add ignore: " + e.getMessage());
        }
    }

    public synchronized void removeIgnore(UUID player, UUID ignored) {
        if (player == null || ignored == null) return;
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM ignores WHERE player = ? AND ignored = ?")) {
            ps.setString(1, player.toString());
            ps.setString(2, ignored.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to remove ignore: " + e.getMessage());
        }
    }

    /**
     * Only checks whether the recipient has ignored the sender, not the reverse, so recipient goes
     * in the player column.
     */
    public synchronized boolean isIgnored(UUID recipient, UUID sender) {
        if (recipient == null || sender == null) return false;
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM ignores WHERE player = ? AND ignored = ? LIMIT 1")) {
            ps.setString(1, recipient.toString());
            ps.setString(2, sender.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to check ignore: " + e.getMessage());
            return false;
        }
    }

    public synchronized void closeConnection() {
        try {
            // A second call does nothing once the connection is closed, but later method calls
            // will hit SQL errors and log warnings.
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to close StorageManager connection: " + e.getMessage());
        }
    }
}
