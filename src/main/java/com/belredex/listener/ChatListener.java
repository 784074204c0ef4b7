/*
 * Handles player chat and completion of @-names. onAsyncChat cancels the normal chat event and
 * runs its own pipeline: mute and spam checks, filtering, building a component with clickable
 * mentions, links and [item] tags, choosing and checking the sender's channel, rate limiting and
 * prefixing. It then hands the line to one of four broadcast methods in a main-thread task.
 * Per-player state lives in two concurrent maps, for item-link cooldown stamps and spam-mute
 * deadlines, alongside what FilterManager, ChannelManager and StorageManager track. Ignore checks
 * from StorageManager apply on every delivery path, and spy-permission holders get a prefixed copy
 * of Global, Trade and Party lines they were not already sent.
 */
package com.belredex.listener;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import com.belredex.BelreDexPlugin;
import com.belredex.chat.ChannelManager;
import com.belredex.chat.ChatChannel;
import com.belredex.chat.Party;
import com.belredex.interactive.ChatBubbleManager;
import com.belredex.moderation.FilterManager;
import com.belredex.storage.StorageManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public class ChatListener implements Listener {

    private final BelreDexPlugin plugin;
    private final ChannelManager channelManager;
    private final FilterManager filterManager;
    private final StorageManager storageManager;
    private final ChatBubbleManager bubbleManager;

    /**
     * Epoch-ms time of each player's last [item] link. It is checked and written in
     * buildMessageComponentWithInteractivity.
     */
    private final Map<UUID, Long> itemLinkCooldowns = new ConcurrentHashMap<>();
    /**
     * Epoch-ms deadline until which a player's chat is refused. Entries are not removed here; an
     * expired deadline simply stops matching.
     */
    private final Map<UUID, Long> mutedUntil = new ConcurrentHashMap<>();

    private static final Pattern MENTION_PATTERN = Pattern.compile("@([A-Za-z0-9_]{2,16})");
    private static final Pattern URL_PATTERN = Pattern.compile("(https?://\\S+)", Pattern.CASE_INSENSITIVE);

    public ChatListener(BelreDexPlugin plugin,
                        ChannelManager channelManager,
                        FilterManager filterManager,
                        StorageManager storageManager,
                        ChatBubbleManager bubbleManager) {
        this.plugin = plugin;
        this.channelManager = channelManager;
        this.filterManager = filterManager;
        this.storageManager = storageManager;
        this.bubbleManager = bubbleManager;
    }

    @EventHandler
    public void onAsyncChat(AsyncChatEvent event) {
        // Cancelling up front means every early return below drops the message entirely; delivery
        // happens only through the broadcast methods.
        event.setCancelled(true);
        Player sender = event.getPlayer();
        UUID senderId = sender.getUniqueId();

        Long muted = mutedUntil.get(senderId);
        // Example: spam detected at time t with the default 30 s mute refuses every message before
        // t + 30000 ms, and this check runs before any filter.
        if (muted != null && muted > System.currentTimeMillis()) {
            sender.sendMessage(Component.text("You are muted for spam. Wait before chatting.", NamedTextColor.RED));
            return;
        }

        // All later processing works on plain text, so any formatting in the original message
        // component is discarded.
        String plain = PlainTextComponentSerializer.plainText().serialize(event.message());

        boolean bypass = sender.hasPermission("belredex.bypass");

        // Players with the bypass permission skip the cooldown, spam, lowercase and profanity
        // steps, but their messages are still recorded below.
        if (!bypass) {
            if (filterManager.isOnGlobalCooldown(senderId)) {
                sender.sendMessage(Component.text("You are sending messages too quickly. Wait before chatting.", NamedTextColor.RED));
                return;
            }
            // Spam is judged on the unfiltered text. A hit sets the mute deadline and drops the
            // message without recording it.
            if (filterManager.isSpam(senderId, plain)) {
                int muteSeconds = plugin.getConfig().getInt("general.spam_mute_seconds", 30);
                mutedUntil.put(senderId, System.currentTimeMillis() + muteSeconds * 1000L);
                sender.sendMessage(Component.text("Message detected as spam and blocked. You are muted for " + muteSeconds + "s.", NamedTextColor.RED));
                return;
            }
            // Lowercasing runs before the profanity filter, so the filter works on the lowercased
            // text.
            plain = filterManager.applyAutoLowercase(plain);
            plain = filterManager.applyProfanityFilter(plain);
        }

        // Timestamps and the last message are recorded before the item-link cooldown and the
        // channel rate limit. A message refused by either still counts toward later spam and
        // cooldown checks.
        filterManager.recordMessageTimestamp(senderId);
        filterManager.recordLastMessage(senderId, plain);

        Component senderNameComp = buildSenderComponent(sender);
        Component messageComp = buildMessageComponentWithInteractivity(sender, plain);

        // Null means the item-link cooldown refused the message, and the player has already been
        // told why.
        if (messageComp == null) {
            return;
        }

        ChatChannel active = channelManager.getActiveChannel(senderId);

        // A GLOBAL selection is honoured only while the sender is still in Global. Otherwise the
        // stored active channel is switched to PROXIMITY for later messages too, not just this
        // one.
        if (active == ChatChannel.GLOBAL && !channelManager.isInGlobal(senderId)) {
            channelManager.setActiveChannel(senderId, ChatChannel.PROXIMITY);
            sender.sendMessage(Component.text("You are no longer in Global. Switched to Proximity.", NamedTextColor.YELLOW));
            active = ChatChannel.PROXIMITY;
        }
        // The same fallback applies when PARTY is selected but no party is found for the sender.
        if (active == ChatChannel.PARTY && channelManager.getPartyForPlayer(senderId).isEmpty()) {
            channelManager.setActiveChannel(senderId, ChatChannel.PROXIMITY);
            sender.sendMessage(Component.text("You are not in a party. Switched to Proximity.", NamedTextColor.YELLOW));
            active = ChatChannel.PROXIMITY;
        }

        // Only Global and Trade are rate-limited, and the check sees the channel after any
        // fallback above.
        if (active == ChatChannel.GLOBAL || active == ChatChannel.TRADE) {
            if (filterManager.isRateLimited(senderId, active)) {
                sender.sendMessage(Component.text("You have reached the message limit for this channel. Please wait.", NamedTextColor.RED));
                return;
            }
        }

        Component finalComp = Component.empty();
        switch (active) {
            case GLOBAL -> {
                String gPrefix = plugin.getConfig().getString("channels.global.prefix", "[Global]");
                finalComp = Component.text(gPrefix + " ", NamedTextColor.GREEN)
                        .append(senderNameComp)
                        .append(Component.text(": ", NamedTextColor.WHITE))
                        .append(messageComp);
            }
            case TRADE -> {
                String tPrefix = plugin.getConfig().getString("channels.trade.prefix", "[Trade]");
                finalComp = Component.text(tPrefix + " ", NamedTextColor.YELLOW)
                        .append(senderNameComp)
                        .append(Component.text(": ", NamedTextColor.WHITE))
                        .append(messageComp);
            }
            case PARTY -> {
                Optional<Party> optParty = channelManager.getPartyForPlayer(senderId);
                String pPrefix = plugin.getConfig().getString("channels.party.prefix_member", "[Party]");
                // The leader prefix replaces the member prefix only when the sender is the party's
                // leader. Both prefixes fall back to the bracketed defaults when their config keys
                // are missing.
                if (optParty.isPresent() && optParty.get().getLeader().equals(senderId)) {
                    pPrefix = plugin.getConfig().getString("channels.party.prefix_leader", "[Party Leader]");
                }
                finalComp = Component.text(pPrefix + " ", NamedTextColor.BLUE)
                        .append(senderNameComp)
                        .append(Component.text(": ", NamedTextColor.WHITE))
                        .append(messageComp);
            }
            // PROXIMITY, and any other channel value, gets no prefix: only the name, a colon and
            // the message.
            default -> finalComp = senderNameComp.append(Component.text(": ", NamedTextColor.WHITE)).append(messageComp);
        }

        // These effectively final copies exist because the lambda below cannot capture finalComp
        // and active, which are reassigned above.
        Component messageToBroadcast = finalComp;
        ChatChannel sendChannel = active;
        // The broadcasts, including the entity spawn for proximity bubbles, run in a main-thread
        // task. This handler returns before anyone has received the message.
        Bukkit.getScheduler().runTask(plugin, () -> {
            switch (sendChannel) {
                case GLOBAL -> broadcastToGlobal(sender, messageToBroadcast);
                case TRADE -> broadcastToTrade(sender, messageToBroadcast);
                case PARTY -> broadcastToParty(sender, messageToBroadcast);
                default -> broadcastToProximity(sender, messageToBroadcast);
            }
        });
    }

    /**
     * Suggests online player names for "@" mentions in chat.
     */
    @EventHandler
    public void onAsyncTabComplete(AsyncTabCompleteEvent event) {
        String buffer = event.getBuffer();
        // Command lines are left to normal completion; only chat text is completed here.
        if (buffer.startsWith("/")) return;

        int lastSpace = buffer.lastIndexOf(' ');
        // Only the word after the last space is completed. For example, the buffer "hi @Al" gives
        // lastWord "@Al" and partialName "al".
        String lastWord = lastSpace == -1 ? buffer : buffer.substring(lastSpace + 1);

        if (!lastWord.startsWith("@")) return;

        String partialName = lastWord.substring(1).toLowerCase();
        List<String> suggestions = new ArrayList<>();
        // Console and other non-player senders get every matching online player.
        UUID senderId = event.getSender() instanceof Player p ? p.getUniqueId() : null;

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (senderId != null && p.getUniqueId().equals(senderId)) continue;
            // Candidates for which isIgnored(candidate, sender) holds are left out, the same
            // argument order the broadcasts use to skip a recipient.
            if (senderId != null && storageManager.isIgnored(p.getUniqueId(), senderId)) continue;
            // The match is a case-insensitive prefix test, and suggestions keep the player's real
            // name casing.
            if (p.getName().toLowerCase().startsWith(partialName)) {
                suggestions.add("@" + p.getName());
            }
        }
        event.setCompletions(suggestions);
        // Marking the event handled only when there are results lets other completion run when
        // nothing matched.
        if (!suggestions.isEmpty()) event.setHandled(true);
    }

    private Component buildSenderComponent(Player sender) {
        UUID uuid = sender.getUniqueId();
        int ping = sender.getPing();
        double health = sender.getHealth();
        long playTicks = sender.getStatistic(Statistic.PLAY_ONE_MINUTE);
        // The statistic is treated as ticks: 72000 = 20 ticks × 3600 s, so 108000 ticks shows as
        // 1.50 h.
        double hours = playTicks / 72000.0D;

        String hover = String.format("Name: %s\nStatus: %s\nPing: %d ms\nHealth: %.1f\nPlaytime: %.2f h\nClick to whisper",
                sender.getName(),
                sender.isOp() ? "OP" : "NON-OP",
                ping,
                health,
                hours);

        Component hoverComp = Component.text(hover);
        // Clicking the name puts "/w <name>" in the chat box without sending it.
        return Component.text(sender.getName(), NamedTextColor.WHITE)
                .hoverEvent(HoverEvent.showText(hoverComp))
                .clickEvent(ClickEvent.suggestCommand("/w " + sender.getName()));
    }

    /**
     * Build interactive component with mention, URL and [item] handling.
     */
    private Component buildMessageComponentWithInteractivity(Player sender, String plain) {
        // Collect [item] tag positions
        List<Integer> itemPositions = new ArrayList<>();
        // Finds every [item] occurrence. Advancing by 6, the tag's length, makes "[item][item]"
        // count as two tags.
        for (int idx = 0; idx < plain.length();) {
            int pos = plain.indexOf("[item]", idx);
            if (pos == -1) break;
            itemPositions.add(pos);
            idx = pos + 6;
        }

        // The item-link cooldown spaces messages, not tags: it is checked and stamped once here,
        // so every [item] of this message shows the held item.
        ItemStack held = sender.getInventory().getItemInMainHand();
        // The cooldown applies only when a tag is present anywhere in the text and the hand holds
        // a non-air item. With an empty hand the tags render as [No Item] and no stamp is written.
        if (!itemPositions.isEmpty() && held != null && !held.getType().isAir()) {
            long now = System.currentTimeMillis();
            long last = itemLinkCooldowns.getOrDefault(sender.getUniqueId(), 0L);
            int cooldownSecs = plugin.getConfig().getInt("interactivity.item_link_cooldown_seconds", 8);
            // Worked example with the default 8 s: a last use 5.2 s ago leaves 2800 ms, and (2800
            // + 999) / 1000 rounds up to 3, so the player sees "3s".
            if (now - last < cooldownSecs * 1000L) {
                long remaining = cooldownSecs * 1000L - (now - last);
                long secs = Math.max(1, (remaining + 999) / 1000);
                sender.sendMessage(Component.text("You are on item-link cooldown for " + secs + "s.", NamedTextColor.RED));
                return null; // Indicate cooldown was hit
            }
            itemLinkCooldowns.put(sender.getUniqueId(), now);
        }

        // Create a combined list of all matches (URLs, Mentions)
        List<Match> allMatches = new ArrayList<>();

        // Find mentions
        Matcher mentionMatcher = MENTION_PATTERN.matcher(plain);
        // Mentions and URLs are collected separately and can overlap, for example an @name inside
        // a link's path.
        while (mentionMatcher.find()) {
            allMatches.add(new Match(mentionMatcher.start(), mentionMatcher.end(), "mention", mentionMatcher.group(1)));
        }

        // Find URLs
        Matcher urlMatcher = URL_PATTERN.matcher(plain);
        while (urlMatcher.find()) {
            allMatches.add(new Match(urlMatcher.start(), urlMatcher.end(), "url", urlMatcher.group(1)));
        }

        // Sort all matches by start position
        allMatches.sort((a, b) -> Integer.compare(a.start, b.start));

        // Build components
        Component finalComp = Component.empty();
        // lastEnd marks how much of plain has been emitted. The gap between it and the next match
        // is plain text.
        int lastEnd = 0;

        for (Match match : allMatches) {
            // A match that starts inside one already emitted is dropped. A URL starts before any
            // mention in its path, so the URL wins and the mention stays part of the link text.
            if (match.start < lastEnd) { // Skip overlapping matches
                continue;
            }

            // Add text before the match
            if (match.start > lastEnd) {
                // Only these gaps and the trailing text go through [item] expansion, so a tag
                // inside a URL stays literal.
                String beforeText = plain.substring(lastEnd, match.start);
                // Text between matches is where [item] tags get expanded.
                Component beforeComp = buildTextWithItems(sender, beforeText);
                finalComp = finalComp.append(beforeComp);
            }

            // Process the match itself
            if (match.type.equals("mention")) {
                String name = match.value;
                // The lookup is by exact name. If no online player is found, the mention renders
                // in grey as typed.
                Player mentioned = Bukkit.getPlayerExact(name);
                if (mentioned != null && mentioned.isOnline()) {
                    Component mentionComp = buildMentionComponent(mentioned);
                    finalComp = finalComp.append(mentionComp);
                    UUID mentionedId = mentioned.getUniqueId();
                    UUID senderId = sender.getUniqueId();
                    // The highlight is always shown, but the sound plays only when the mentioned
                    // player has not disabled mentions and does not ignore the sender.
                    if (!filterManager.hasMentionsDisabled(mentionedId) && !storageManager.isIgnored(mentionedId, senderId)) {
                        mentioned.playSound(mentioned.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                    }
                } else {
                    finalComp = finalComp.append(Component.text("@" + name, NamedTextColor.GRAY));
                }
            } else if (match.type.equals("url")) {
                String url = match.value;
                // The URL text is both the visible label and the click target.
                Component urlComp = Component.text(url, NamedTextColor.AQUA)
                        .decorate(TextDecoration.UNDERLINED)
                        .clickEvent(ClickEvent.openUrl(url))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to open link.\nAlways trust the source!", NamedTextColor.GRAY)));
                finalComp = finalComp.append(urlComp);
            }

            // lastEnd moves to this match's end whether it rendered as a mention, an unknown name
            // or a link.
            lastEnd = match.end;
        }

        // Add any remaining text
        if (lastEnd < plain.length()) {
            // The text after the last match, or the whole message when nothing matched, still gets
            // [item] expansion.
            String remainingText = plain.substring(lastEnd);
            Component remainingComp = buildTextWithItems(sender, remainingText);
            finalComp = finalComp.append(remainingComp);
        }

        return finalComp;
    }

    /**
     * Helper to build text components, handling [item] tags.
     */
    private Component buildTextWithItems(Player sender, String text) {
        Component result = Component.empty();
        int idx = 0;
        while (idx < text.length()) {
            // Example: "a[item]b" appends a white "a" and the item component, then a white "b" on
            // the next pass through the loop.
            int pos = text.indexOf("[item]", idx);
            if (pos == -1) {
                result = result.append(Component.text(text.substring(idx), NamedTextColor.WHITE));
                break;
            } else {
                if (pos > idx) result = result.append(Component.text(text.substring(idx, pos), NamedTextColor.WHITE));
                Component itemComp = Component.text("[No Item]", NamedTextColor.GOLD);
                // Each tag reads the hand again, so every tag in a message shows the same held
                // item.
                ItemStack stack = sender.getInventory().getItemInMainHand();
                if (stack != null && !stack.getType().isAir()) {
                    try {
                        // A custom display name is preferred over the material enum name, and the
                        // hover shows the full item.
                        String name = stack.hasItemMeta() && stack.getItemMeta().hasDisplayName()
                                ? stack.getItemMeta().getDisplayName()
                                : stack.getType().name();
                        itemComp = Component.text(name, NamedTextColor.GOLD).hoverEvent(stack.asHoverEvent());
                    } catch (Throwable t) {
                        // If building the name or the hover throws, the tag still shows the
                        // material name, without a hover.
                        itemComp = Component.text(stack.getType().name(), NamedTextColor.GOLD);
                    }
                }
                result = result.append(itemComp);
                idx = pos + 6;
            }
        }
        return result;
    }

    // Helper class to store match data.
    private static class Match {
        /**
         * start is inclusive and end exclusive, as Matcher returns them; type is either "mention"
         * or "url".
         */
        int start, end;
        String type, value;
        Match(int start, int end, String type, String value) {
            this.start = start;
            this.end = end;
            this.type = type;
            this.value = value;
        }
    }

    private Component buildMentionComponent(Player mentioned) {
        int ping = mentioned.getPing();
        double health = mentioned.getHealth();
        long playTicks = mentioned.getStatistic(Statistic.PLAY_ONE_MINUTE);
        double hours = playTicks / 72000.0D;
        String hover = String.format("Name: %s\nStatus: %s\nPing: %d ms\nHealth: %.1f\nPlaytime: %.2f h\nClick to whisper",
                mentioned.getName(), mentioned.isOp() ? "OP" : "NON-OP", ping, health, hours);
        Component hoverComp = Component.text(hover);
        return Component.text("@" + mentioned.getName(), NamedTextColor.YELLOW)
                .hoverEvent(HoverEvent.showText(hoverComp))
                .clickEvent(ClickEvent.suggestCommand("/w " + mentioned.getName()));
    }

    /* --- Broadcast methods (with spy dedupe) --- */

    private void broadcastToGlobal(Player sender, Component message) {
        // Global reaches online players who are in Global and do not ignore the sender, including
        // the sender when they are in Global.
        UUID senderId = sender.getUniqueId();
        Set<UUID> recipients = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (storageManager.isIgnored(p.getUniqueId(), senderId)) continue;
            if (!channelManager.isInGlobal(p.getUniqueId())) continue;
            p.sendMessage(message);
            recipients.add(p.getUniqueId());
        }

        // Spies not already reached get a "[Spy] "-prefixed copy. The recipients set prevents a
        // second copy, and a spy who ignores the sender gets no spy copy either.
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (!admin.hasPermission("belredex.spy")) continue;
            if (recipients.contains(admin.getUniqueId())) continue;
            if (storageManager.isIgnored(admin.getUniqueId(), senderId)) continue;
            admin.sendMessage(Component.text("[Spy] ").append(message));
        }
    }

    private void broadcastToTrade(Player sender, Component message) {
        UUID senderId = sender.getUniqueId();
        Set<UUID> recipients = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Trade needs no membership: every online player who does not ignore the sender
            // receives it.
            if (storageManager.isIgnored(p.getUniqueId(), senderId)) continue;
            p.sendMessage(message);
            recipients.add(p.getUniqueId());
        }
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (!admin.hasPermission("belredex.spy")) continue;
            if (recipients.contains(admin.getUniqueId())) continue;
            if (storageManager.isIgnored(admin.getUniqueId(), senderId)) continue;
            admin.sendMessage(Component.text("[Spy] ").append(message));
        }
    }

    private void broadcastToParty(Player sender, Component message) {
        UUID senderId = sender.getUniqueId();
        Optional<Party> optParty = channelManager.getPartyForPlayer(senderId);
        // The party may be gone by the time this main-thread task runs, even though onAsyncChat
        // checked it.
        if (optParty.isEmpty()) {
            sender.sendMessage(Component.text("You are not in a party.", NamedTextColor.RED));
            return;
        }
        Party party = optParty.get();
        Set<UUID> recipients = new HashSet<>();
        // The set removes duplicates between leader and members. It holds every party UUID,
        // including offline members and members who ignore the sender, so none of them gets a spy
        // copy.
        recipients.add(party.getLeader());
        recipients.addAll(party.getMembers());

        for (UUID uid : recipients) {
            Player p = Bukkit.getPlayer(uid);
            if (p != null && p.isOnline()) {
                if (!storageManager.isIgnored(p.getUniqueId(), senderId)) p.sendMessage(message);
            }
        }

        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (!admin.hasPermission("belredex.spy")) continue;
            if (recipients.contains(admin.getUniqueId())) continue;
            if (storageManager.isIgnored(admin.getUniqueId(), senderId)) continue;
            admin.sendMessage(Component.text("[Spy] ").append(message));
        }
    }

    private void broadcastToProximity(Player sender, Component message) {
        UUID senderId = sender.getUniqueId();
        // Distances are compared squared: the default 100 gives a limit of 10000, which avoids a
        // square root for each player.
        int radius = plugin.getConfig().getInt("channels.proximity.radius", 100);
        boolean found = false;
        // Only the sender's world is searched, and the sender is excluded, so found means someone
        // else heard the message.
        for (Player p : sender.getWorld().getPlayers()) {
            if (p.equals(sender)) continue;
            if (storageManager.isIgnored(p.getUniqueId(), senderId)) continue;
            if (p.getLocation().distanceSquared(sender.getLocation()) <= (radius * radius)) {
                p.sendMessage(message);
                found = true;
            }
        }
        if (!found) {
            String noListMsg = plugin.getConfig().getString("channels.proximity.no_listeners_message", "No one is near you and no one heard you.");
            sender.sendMessage(Component.text(noListMsg, NamedTextColor.GRAY));
        } else {
            // Show chat bubble only if someone can hear it
            bubbleManager.spawnBubble(sender, message);
        }
        // Always show message to sender
        sender.sendMessage(message);
    }
}
