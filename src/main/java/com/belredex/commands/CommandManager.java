/*
 * Routes the plugin's player chat commands to the channel, party, storage and filter managers, and
 * answers the sender with coloured Adventure components. onCommand rejects non-players, then
 * switches on the lower-cased registered command name; each branch checks its arguments, calls one
 * or more manager methods and reports the outcome. Whisper partners are kept in an in-memory map
 * shared by /w and /r, so /r works only after a whisper has been exchanged with this instance. The
 * mail and ignore/unignore branches catch UnsupportedOperationException and NoSuchMethodError and
 * reply with an "unavailable" message instead of throwing. onTabComplete suggests online player
 * names for the commands whose first argument is a player.
 */
package com.belredex.commands;

import com.belredex.BelreDexPlugin;
import com.belredex.chat.ChannelManager;
import com.belredex.chat.ChatChannel;
import com.belredex.chat.Party;
import com.belredex.moderation.FilterManager;
import com.belredex.storage.StorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles all BelreDex commands: channel switching, global join/leave, whispers,
 * mailbox, party invites/leave, ignore, help.
 * Returns friendly messages when storage features are unavailable.
 */
public class CommandManager implements CommandExecutor, TabCompleter {

    /**
     * The managers are supplied by the constructor; storageManager backs ignores and mail, and
     * filterManager is used only for the /mention toggle.
     */
    private final BelreDexPlugin plugin;
    private final ChannelManager channelManager;
    private final StorageManager storageManager;
    private final FilterManager filterManager;

    // Keep last messaged mapping for /r replies
    private final Map<UUID, UUID> lastMessaged = new HashMap<>();

    public CommandManager(BelreDexPlugin plugin, ChannelManager channelManager, StorageManager storageManager, FilterManager filterManager) {
        this.plugin = plugin;
        this.channelManager = channelManager;
        this.storageManager = storageManager;
        this.filterManager = filterManager;
    }

    /**
     * Every handled branch returns true, including usage and error replies, so Bukkit does not
     * print the plugin.yml usage text; false is returned only for unknown names and for /join or
     * /leave without "global" as the first argument.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(Component.text("Only players can use BelreDex commands.", NamedTextColor.RED));
            return true;
        }

        UUID pid = p.getUniqueId();
        // Switching on the registered name rather than the label means any alias of a command
        // reaches the same branch.
        String cmd = command.getName().toLowerCase();

        switch (cmd) {
            case "s" -> {
                channelManager.setActiveChannel(pid, ChatChannel.PROXIMITY);
                p.sendMessage(Component.text("Switched to proximity chat.", NamedTextColor.GRAY));
                return true;
            }
            case "g" -> {
                channelManager.setActiveChannel(pid, ChatChannel.GLOBAL);
                p.sendMessage(Component.text("Switched to global chat.", NamedTextColor.GREEN));
                return true;
            }
            case "t" -> {
                channelManager.setActiveChannel(pid, ChatChannel.TRADE);
                p.sendMessage(Component.text("Switched to trade chat.", NamedTextColor.YELLOW));
                return true;
            }
            case "join" -> {
                // If the argument is not "global" this arrow case ends without a return; arrow
                // cases do not fall through, so control leaves the switch and reaches the final
                // return false.
                if (args.length >= 1 && args[0].equalsIgnoreCase("global")) {
                    // joinGlobal returning false is reported as already being in Global;
                    // leaveGlobal below uses false the same way for not being in it.
                    boolean ok = channelManager.joinGlobal(pid);
                    if (ok) p.sendMessage(Component.text("You joined the Global channel.", NamedTextColor.GREEN));
                    else p.sendMessage(Component.text("You are already in the Global channel.", NamedTextColor.YELLOW));
                    return true;
                }
            }
            case "leave" -> {
                if (args.length >= 1 && args[0].equalsIgnoreCase("global")) {
                    boolean ok = channelManager.leaveGlobal(pid);
                    if (ok) p.sendMessage(Component.text("You left the Global channel.", NamedTextColor.GRAY));
                    else p.sendMessage(Component.text("You were not in the Global channel.", NamedTextColor.YELLOW));
                    return true;
                }
            }
            case "w" -> {
                // A whisper needs a target name plus at least one word of text.
                if (args.length < 2) { p.sendMessage(Component.text("Usage: /w <player> <message>", NamedTextColor.RED)); return true; }
                String targetName = args[0];
                Player target = Bukkit.getPlayerExact(targetName);
                // Everything after the name becomes the text: "/w Steve hello there" gives args
                // ["Steve","hello","there"], and copyOfRange(args, 1, 3) joins to "hello there".
                String msg = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                if (target != null && target.isOnline()) {
                    // The first argument is the player who might be ignoring, so this asks whether
                    // the target ignores the sender; the check runs before anything is sent, so
                    // neither side sees the whisper.
                    if (storageManager.isIgnored(target.getUniqueId(), pid)) {
                        p.sendMessage(Component.text("That player is ignoring you.", NamedTextColor.RED));
                        return true;
                    }
                    Component comp = Component.text("[Whisper] ", NamedTextColor.LIGHT_PURPLE)
                            .append(Component.text("[" + p.getName() + " -> " + target.getName() + "]: ", NamedTextColor.LIGHT_PURPLE))
                            .append(Component.text(msg, NamedTextColor.LIGHT_PURPLE));
                    target.sendMessage(comp);
                    p.sendMessage(comp);
                    // Both directions are recorded so either player can answer with /r; a later
                    // whisper to someone else overwrites the entry.
                    lastMessaged.put(target.getUniqueId(), pid);
                    lastMessaged.put(pid, target.getUniqueId());
                    // Spy to staff
                    for (Player admin : Bukkit.getOnlinePlayers()) {
                        // The sender and target are skipped because they already received the
                        // whisper above, so a staff member in the conversation gets no duplicate
                        // spy copy.
                        if (admin.hasPermission("belredex.spy") && !admin.equals(p) && !admin.equals(target)) {
                            Component spy = Component.text("[Spy] ")
                                    .append(Component.text("[" + p.getName() + " -> " + target.getName() + "]: ", NamedTextColor.LIGHT_PURPLE))
                                    .append(Component.text(msg, NamedTextColor.LIGHT_PURPLE));
                            admin.sendMessage(spy);
                        }
                    }
                } else {
                    // Target offline: store as mail (best-effort)
                    OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
                    // This branch also runs when no online player has exactly that name; Bukkit's
                    // getOfflinePlayer(String) returns an OfflinePlayer for any name, so the mail
                    // is stored under whatever UUID it resolves.
                    try {
                        // addMail stores the text as a plain component, which escapes its tags
                        // once, so /mail shows a whisper such as "<red>hi" literally.
                        storageManager.addMail(offlineTarget.getUniqueId(), p.getName(), msg);
                        p.sendMessage(Component.text("Player is offline. Sent to mailbox.", NamedTextColor.GRAY));
                    } catch (UnsupportedOperationException | NoSuchMethodError e) {
                        // Only the two listed throwables are caught; any other exception from
                        // addMail propagates out of onCommand.
                        p.sendMessage(Component.text("Player is offline and mail could not be saved (storage not available).", NamedTextColor.RED));
                    }
                }
                return true;
            }
            case "r" -> {
                if (args.length < 1) { p.sendMessage(Component.text("Usage: /r <message>", NamedTextColor.RED)); return true; }
                // The map holds the last whisper partner of each player, filled by /w and by
                // replies below.
                UUID last = lastMessaged.get(pid);
                if (last == null) { p.sendMessage(Component.text("No one to reply to.", NamedTextColor.RED)); return true; }
                Player lastPlayer = Bukkit.getPlayer(last);
                // Unlike /w, every argument is message text: "/r see you" gives "see you".
                String replyMsg = String.join(" ", args);
                if (lastPlayer != null && lastPlayer.isOnline()) {
                    Component comp = Component.text("[Whisper] ", NamedTextColor.LIGHT_PURPLE)
                            .append(Component.text("[" + p.getName() + " -> " + lastPlayer.getName() + "]: ", NamedTextColor.LIGHT_PURPLE))
                            .append(Component.text(replyMsg, NamedTextColor.LIGHT_PURPLE));
                    // When the partner ignores the sender, only the sender's own echo is shown and
                    // nothing tells them the reply was dropped.
                    if (!storageManager.isIgnored(lastPlayer.getUniqueId(), pid)) lastPlayer.sendMessage(comp);
                    p.sendMessage(comp);
                    // Only the recipient's entry is refreshed so they can reply back; the sender's
                    // entry already points at lastPlayer.
                    lastMessaged.put(lastPlayer.getUniqueId(), pid);
                } else {
                    // The map entry is kept, so /r works again once that player is back online.
                    p.sendMessage(Component.text("The player you are replying to is offline.", NamedTextColor.RED));
                }
                return true;
            }
            case "mail" -> {
                try {
                    // The try covers both getMail and the later clearMail, so an unavailable store
                    // is reported either way.
                    List<String> mail = storageManager.getMail(pid);
                    if (mail == null || mail.isEmpty()) {
                        p.sendMessage(Component.text("You have no unread mail.", NamedTextColor.GRAY));
                    } else {
                        p.sendMessage(Component.text("You have " + mail.size() + " unread messages:", NamedTextColor.GREEN));
                        for (String m : mail) {
                            // Try deserialize MiniMessage if possible; fallback plain
                            try {
                                // Stored entries are parsed as MiniMessage; if parsing throws, the
                                // raw string is shown in white instead.
                                Component comp = plugin.miniMessage().deserialize(m);
                                p.sendMessage(comp);
                            } catch (Exception ex) {
                                p.sendMessage(Component.text(m, NamedTextColor.WHITE));
                            }
                        }
                        // Mail is cleared only after every entry has been sent; for a null or
                        // empty list nothing is cleared.
                        storageManager.clearMail(pid);
                    }
                } catch (NoSuchMethodError | UnsupportedOperationException e) {
                    p.sendMessage(Component.text("Mail system unavailable.", NamedTextColor.RED));
                }
                return true;
            }
            case "pinv" -> {
                if (args.length < 1) { p.sendMessage(Component.text("Usage: /pinv <player>", NamedTextColor.RED)); return true; }
                // getPlayerExact needs the full name, so partial names are reported as not found.
                Player invitee = Bukkit.getPlayerExact(args[0]);
                if (invitee == null || !invitee.isOnline()) { p.sendMessage(Component.text("Player not found.", NamedTextColor.RED)); return true; }
                Optional<Party> maybe = channelManager.getPartyForPlayer(pid);
                Party party;
                if (maybe.isPresent()) {
                    party = maybe.get();
                    // Members who are not the leader cannot invite into their existing party.
                    if (!party.getLeader().equals(pid)) {
                        p.sendMessage(Component.text("Only party leaders can invite.", NamedTextColor.RED));
                        return true;
                    }
                } else {
                    // A player with no party becomes leader of a new one; an empty Optional means
                    // the manager refused to create it and no invite is recorded.
                    Optional<Party> created = channelManager.createParty(pid);
                    if (created.isPresent()) party = created.get();
                    else { p.sendMessage(Component.text("Could not create party.", NamedTextColor.RED)); return true; }
                }
                // The pending invite is stored under the invitee's UUID and points at the leader's
                // UUID, which /p accept later passes to joinParty.
                channelManager.putPendingInvite(invitee.getUniqueId(), party.getLeader());
                invitee.sendMessage(Component.text(p.getName() + " has invited you to a party! Type /p accept or /p deny", NamedTextColor.GREEN));
                p.sendMessage(Component.text("Invite sent to " + invitee.getName(), NamedTextColor.GREEN));
                return true;
            }
            case "pleave" -> {
                // leaveParty returning false is taken to mean the player had no party.
                boolean left = channelManager.leaveParty(pid);
                if (left) p.sendMessage(Component.text("You left your party.", NamedTextColor.GRAY));
                else p.sendMessage(Component.text("You are not in a party.", NamedTextColor.RED));
                return true;
            }
            case "p" -> {
                // A bare /p only switches the active channel; it sends nothing.
                if (args.length == 0) {
                    channelManager.setActiveChannel(pid, ChatChannel.PARTY);
                    p.sendMessage(Component.text("Switched to party chat.", NamedTextColor.BLUE));
                    return true;
                }
                // Subcommands match case-insensitively; any other first word is treated as the
                // start of a party message.
                String sub = args[0].toLowerCase();
                if (sub.equals("accept")) {
                    Optional<UUID> optLeader = channelManager.getPendingInviteLeader(pid);
                    if (optLeader.isEmpty()) { p.sendMessage(Component.text("You have no pending party invites.", NamedTextColor.RED)); return true; }
                    UUID leaderId = optLeader.get();
                    boolean ok = channelManager.joinParty(leaderId, pid);
                    // The invite is removed whether or not joinParty succeeded, so a failed accept
                    // needs a new /pinv before trying again.
                    channelManager.removePendingInvite(pid);
                    if (ok) {
                        p.sendMessage(Component.text("You joined the party.", NamedTextColor.GREEN));
                        // The leader is notified only if online; the outcome is otherwise reported
                        // only to the accepting player.
                        Player leader = Bukkit.getPlayer(leaderId);
                        if (leader != null && leader.isOnline()) leader.sendMessage(Component.text(p.getName() + " accepted your invite.", NamedTextColor.GREEN));
                    } else {
                        p.sendMessage(Component.text("Could not join the party (may be full or leader left).", NamedTextColor.RED));
                        Player leader = Bukkit.getPlayer(leaderId);
                        if (leader != null && leader.isOnline()) leader.sendMessage(Component.text(p.getName() + " could not join your party.", NamedTextColor.RED));
                    }
                    return true;
                } else if (sub.equals("deny")) {
                    Optional<UUID> optLeader = channelManager.getPendingInviteLeader(pid);
                    if (optLeader.isEmpty()) { p.sendMessage(Component.text("You have no pending party invites.", NamedTextColor.RED)); return true; }
                    UUID leaderId = optLeader.get();
                    // Denying removes the invite without touching the party itself.
                    channelManager.removePendingInvite(pid);
                    p.sendMessage(Component.text("You denied the party invite.", NamedTextColor.GRAY));
                    Player leader = Bukkit.getPlayer(leaderId);
                    if (leader != null && leader.isOnline()) leader.sendMessage(Component.text(p.getName() + " denied your invite.", NamedTextColor.GRAY));
                    return true;
                } else {
                    Optional<Party> opt = channelManager.getPartyForPlayer(pid);
                    if (opt.isEmpty()) { p.sendMessage(Component.text("You are not in a party.", NamedTextColor.RED)); return true; }
                    // All arguments, including the first, form the message: "/p meet at spawn"
                    // sends "meet at spawn".
                    String body = String.join(" ", args);
                    Component comp = Component.text("[Party] ", NamedTextColor.BLUE)
                            .append(Component.text(p.getName(), NamedTextColor.AQUA))
                            .append(Component.text(": "))
                            .append(Component.text(body, NamedTextColor.WHITE));
                    // The party is looked up again here; the leader and members go into a HashSet
                    // so a leader also listed among the members gets the message once, and the
                    // sender receives it as a party member.
                    channelManager.getPartyForPlayer(pid).ifPresent(party -> {
                        Set<UUID> rec = new HashSet<>();
                        rec.add(party.getLeader());
                        rec.addAll(party.getMembers());
                        for (UUID u : rec) {
                            // Offline members are skipped; party messages are not stored as mail.
                            Player pl = Bukkit.getPlayer(u);
                            if (pl != null && pl.isOnline()) pl.sendMessage(comp);
                        }
                    });
                    return true;
                }
            }
            case "ignore" -> {
                if (args.length < 1) { p.sendMessage(Component.text("Usage: /ignore <player>", NamedTextColor.RED)); return true; }
                // Only players online under that exact name can be ignored or unignored by these
                // commands.
                Player ig = Bukkit.getPlayerExact(args[0]);
                if (ig == null) { p.sendMessage(Component.text("Player not found.", NamedTextColor.RED)); return true; }
                try {
                    // The argument order (ignorer, ignored) matches the isIgnored(target, sender)
                    // checks in /w and /r.
                    storageManager.addIgnore(pid, ig.getUniqueId());
                    p.sendMessage(Component.text("You are now ignoring " + ig.getName(), NamedTextColor.GRAY));
                } catch (NoSuchMethodError | UnsupportedOperationException e) {
                    p.sendMessage(Component.text("Ignore system unavailable.", NamedTextColor.RED));
                }
                return true;
            }
            case "unignore" -> {
                if (args.length < 1) { p.sendMessage(Component.text("Usage: /unignore <player>", NamedTextColor.RED)); return true; }
                Player uig = Bukkit.getPlayerExact(args[0]);
                if (uig == null) { p.sendMessage(Component.text("Player not found.", NamedTextColor.RED)); return true; }
                try {
                    storageManager.removeIgnore(pid, uig.getUniqueId());
                    p.sendMessage(Component.text("You no longer ignore " + uig.getName(), NamedTextColor.GRAY));
                } catch (NoSuchMethodError | UnsupportedOperationException e) {
                    p.sendMessage(Component.text("Ignore system unavailable.", NamedTextColor.RED));
                }
                return true;
            }
            case "belredex", "chat" -> {
                sendHelp(p);
                return true;
            }
            case "mention" -> {
                // toggleMentions returns the new state after flipping it, which selects the
                // message shown.
                boolean enabled = filterManager.toggleMentions(pid);
                if (enabled) p.sendMessage(Component.text("Mention sounds enabled.", NamedTextColor.GREEN));
                else p.sendMessage(Component.text("Mention sounds disabled.", NamedTextColor.RED));
                return true;
            }
            // Command names registered to this executor but not listed here fall to false, so
            // Bukkit prints their usage.
            default -> { return false; }
        }
        // Fallback, if not handled earlier
        return false;
    }

    /**
     * These lines list the player commands. The /belredex, /chat and /mention commands are not
     * listed.
     */
    private void sendHelp(Player p) {
        // The help is sent as one chat line per entry, in the order of the branches above.
        p.sendMessage(Component.text("BelreDex Commands:", NamedTextColor.GOLD));
        p.sendMessage(Component.text("/s - Switch to proximity chat", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/g - Switch to global chat", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/t - Switch to trade chat", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/join global - Join global channel", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/leave global - Leave global channel", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/w <player> <msg> - Whisper to player", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/r <msg> - Reply to last whisper", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/mail - Check your mailbox", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/pinv <player> - Invite/add to party", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/pleave - Leave your party", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/p [message] - Party chat or switch", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/ignore <player> - Ignore a player", NamedTextColor.YELLOW));
        p.sendMessage(Component.text("/unignore <player> - Unignore a player", NamedTextColor.YELLOW));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Matching, like onCommand, uses the registered name, so aliases of these commands
        // complete the same way.
        String cmd = command.getName().toLowerCase();
        if (!(sender instanceof Player)) return Collections.emptyList();
        if (cmd.equals("w") || cmd.equals("pinv") || cmd.equals("ignore") || cmd.equals("unignore")) {
            // Names are offered only while the first argument is being typed; the message words
            // after it get no suggestions.
            if (args.length != 1) return Collections.emptyList();
            // Both sides are lower-cased, so "st" matches "Steve" and "STORM"; an empty partial
            // matches every online player.
            String partial = args[0].toLowerCase();
            List<String> matches = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(partial)) matches.add(p.getName());
            }
            return matches;
        }
        return Collections.emptyList();
    }
}
