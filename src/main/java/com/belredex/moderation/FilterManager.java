package com.belredex.moderation;

import com.belredex.BelreDexPlugin;
import com.belredex.chat.ChatChannel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Chat moderation (cooldown, repeats, capitals, blocked words, channel rate limits) and the
 * mention-sound toggle. Chat arrives off the main thread, so all state is in concurrent maps.
 * Settings are read from the config on each call, with defaults in code.
 */
public class FilterManager {

    private final BelreDexPlugin plugin;

    /**
     * Read by the cooldown check; no entry means the player is never on cooldown.
     */
    private final Map<UUID, Long> lastMessageAt = new ConcurrentHashMap<>();
    private final Map<UUID, LastMessage> lastMessages = new ConcurrentHashMap<>();
    /**
     * Send times of the messages let through, per player and channel, oldest first.
     */
    private final Map<UUID, Map<ChatChannel, Deque<Long>>> sentTimes = new ConcurrentHashMap<>();
    /**
     * Mention sounds are on for everyone not in this set.
     */
    private final Set<UUID> mentionsDisabled = ConcurrentHashMap.newKeySet();

    private record LastMessage(String text, long at) {
    }

    public FilterManager(BelreDexPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isOnGlobalCooldown(UUID player) {
        Long last = lastMessageAt.get(player);
        int seconds = plugin.getConfig().getInt("moderation.cooldown_seconds", 1);
        // The long multiply keeps large settings from overflowing int, and 0 disables the
        // cooldown. With the default 1, a message 999 ms after the last is refused and one at 1000
        // ms passes.
        return last != null && System.currentTimeMillis() - last < seconds * 1000L;
    }

    /**
     * The same text as the last recorded message, ignoring case and surrounding spaces, within
     * the repeat window.
     */
    public boolean isSpam(UUID player, String message) {
        LastMessage last = lastMessages.get(player);
        if (last == null || message == null) return false;
        int seconds = plugin.getConfig().getInt("moderation.repeat_seconds", 30);
        // The window is checked before the text, so the same words 31 s later are not spam under
        // the default 30.
        return System.currentTimeMillis() - last.at() < seconds * 1000L
                && last.text().trim().equalsIgnoreCase(message.trim());
    }

    public String applyAutoLowercase(String message) {
        int letters = 0;
        int capitals = 0;
        for (char c : message.toCharArray()) {
            if (!Character.isLetter(c)) continue;
            letters++;
            if (Character.isUpperCase(c)) capitals++;
        }
        int minLetters = plugin.getConfig().getInt("moderation.caps_min_letters", 6);
        int percent = plugin.getConfig().getInt("moderation.caps_percent", 70);
        // Cross-multiplying avoids a division: 7 capitals in 10 letters gives 700 >= 70 * 10 and
        // is lowercased, but 6 in 10 is not. Locale.ROOT keeps the result independent of the
        // server's default locale.
        if (letters >= minLetters && capitals * 100 >= percent * letters) return message.toLowerCase(Locale.ROOT);
        return message;
    }

    /**
     * Each blocked word found as a whole word, in any case, becomes as many stars as it has
     * letters.
     */
    public String applyProfanityFilter(String message) {
        String out = message;
        for (String word : plugin.getConfig().getStringList("moderation.blocked_words")) {
            if (word.isBlank()) continue;
            // Quoting makes characters such as '.' literal. The word boundaries leave longer words
            // such as "darned" untouched.
            Pattern pattern = Pattern.compile("\\b" + Pattern.quote(word.trim()) + "\\b", Pattern.CASE_INSENSITIVE);
            out = pattern.matcher(out).replaceAll(m -> "*".repeat(m.group().length()));
        }
        return out;
    }

    public void recordMessageTimestamp(UUID player) {
        lastMessageAt.put(player, System.currentTimeMillis());
    }

    public void recordLastMessage(UUID player, String message) {
        lastMessages.put(player, new LastMessage(message, System.currentTimeMillis()));
    }

    /**
     * Only Global and Trade are limited. A message let through counts towards the limit; a
     * refused one does not.
     */
    public boolean isRateLimited(UUID player, ChatChannel channel) {
        if (channel != ChatChannel.GLOBAL && channel != ChatChannel.TRADE) return false;
        boolean global = channel == ChatChannel.GLOBAL;
        String key = global ? "channels.global." : "channels.trade.";
        int max = plugin.getConfig().getInt(key + "rate_limit_messages", global ? 5 : 2);
        int seconds = plugin.getConfig().getInt(key + "rate_limit_seconds", global ? 30 : 60);
        long now = System.currentTimeMillis();
        // Only computeIfAbsent creates the deque and nothing replaces it, so the lock below
        // serialises every check for that player and channel. ArrayDeque itself is not
        // thread-safe.
        Deque<Long> times = sentTimes.computeIfAbsent(player, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(channel, k -> new ArrayDeque<>());
        synchronized (times) {
            while (!times.isEmpty() && now - times.peekFirst() >= seconds * 1000L) times.pollFirst();
            // A refusal returns before recording, so retrying while limited does not extend the
            // wait.
            if (times.size() >= max) return true;
            times.addLast(now);
            return false;
        }
    }

    public boolean hasMentionsDisabled(UUID player) {
        return mentionsDisabled.contains(player);
    }

    /**
     * Flips the player's mention sounds and returns true when they are now enabled.
     */
    public boolean toggleMentions(UUID player) {
        // remove reports whether the player was in the set, so one call both tests and flips.
        if (mentionsDisabled.remove(player)) return true;
        mentionsDisabled.add(player);
        return false;
    }
}
