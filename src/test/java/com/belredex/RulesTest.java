/*
 * Checks the rules under the chat features directly on ChannelManager and FilterManager, without a
 * running server, with each assertion placed at the edge of the rule it covers.
 */
package com.belredex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belredex.chat.ChannelManager;
import com.belredex.chat.ChatChannel;
import com.belredex.moderation.FilterManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the chat jobs rest on, at their edges.
 */
class RulesTest {

    @Test
    void partiesSeatTenWithTheLeaderAndMembersCannotFoundOne() {
        // A null plug-in is enough here, as the party rules need nothing from it.
        ChannelManager channels = new ChannelManager(null);
        UUID leader = UUID.randomUUID();
        UUID member = UUID.randomUUID();
        channels.createParty(leader);
        assertTrue(channels.joinParty(leader, member));
        // The first member and eight more fill the party to ten with the leader, so the next join
        // is refused.
        for (int i = 0; i < 8; i++) assertTrue(channels.joinParty(leader, UUID.randomUUID()));
        assertFalse(channels.joinParty(leader, UUID.randomUUID()));
        assertEquals(10, channels.getPartyByLeader(leader).orElseThrow().sizeIncludingLeader());
        // A player already in a party cannot found another, so createParty gives an empty result.
        assertTrue(channels.createParty(member).isEmpty());
    }

    @Test
    void filterEdges(@TempDir File dir) throws Exception {
        BelreDexPlugin plugin = new BelreDexPlugin();
        try (InputStream in = getClass().getResourceAsStream("/plugin.yml")) {
            plugin.init(null, new PluginDescriptionFile(in), dir);
        }
        new File(dir, "BelreDex").mkdirs();
        // Short windows; the capitals settings are left to the defaults in code.
        Files.writeString(new File(dir, "BelreDex/config.yml").toPath(), "moderation: {repeat_seconds: 1, blocked_words: [darn]}\n"
                + "channels: {trade: {rate_limit_messages: 2, rate_limit_seconds: 2}}\n");
        FilterManager filter = new FilterManager(plugin);

        assertEquals("HELLO", filter.applyAutoLowercase("HELLO"));
        // Only five letters (H, E, Y, G, O), below the six-letter minimum, so nothing changes.
        assertEquals("HEY!!! 12 GO", filter.applyAutoLowercase("HEY!!! 12 GO"));
        // Seven capitals of ten letters: 700 is at least 70 times 10, so the line is lowercased.
        assertEquals("abcdefghij", filter.applyAutoLowercase("ABCDEFGhij"));
        // Six capitals give 600, under 700, so the line stays.
        assertEquals("ABCDEFghij", filter.applyAutoLowercase("ABCDEFghij"));
        // darned has no word boundary after darn, so it keeps its letters.
        assertEquals("****, darned **** x", filter.applyProfanityFilter("Darn, darned DARN x"));

        UUID player = UUID.randomUUID();
        filter.recordLastMessage(player, "Hello there ");
        assertTrue(filter.isSpam(player, " HELLO THERE"));
        assertFalse(filter.isSpam(player, "hello"));

        // Two Trade messages fill the window; a refused third does not count once the two expire.
        assertFalse(filter.isRateLimited(player, ChatChannel.TRADE));
        assertFalse(filter.isRateLimited(player, ChatChannel.TRADE));
        Thread.sleep(1000);
        assertTrue(filter.isRateLimited(player, ChatChannel.TRADE));
        assertFalse(filter.isRateLimited(player, ChatChannel.PROXIMITY));
        // One second has passed, which leaves the repeat window.
        assertFalse(filter.isSpam(player, "hello there"));
        Thread.sleep(1200);
        assertFalse(filter.isRateLimited(player, ChatChannel.TRADE));
        // Had the refused third call been counted, its time would still be in the window and this
        // second call would be refused.
        assertFalse(filter.isRateLimited(player, ChatChannel.TRADE));
    }
}
