/*
 * Drives the whole plug-in end to end: each test builds a TestServer over a fresh temporary
 * folder, feeds it console-style lines (joins, positions, permissions, player chat and commands,
 * tick waits, entity listings) and asserts on the text printed back. run returns only what was
 * printed since its previous call, so each assertion sees just the output of its own batch. got
 * keeps the lines addressed to one player that contain a fragment, which lets a test check both
 * who received a message and who did not. A speaker's chat inside the cooldown is refused, so
 * repeat messages from one player wait PAST_COOLDOWN first.
 */
package com.belredex;

import static com.belredex.TestServer.got;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, each through the plug-in loaded on the stand-in server.
 */
class ChatJobsTest {

    /** Ticks past the one-second chat cooldown. */
    private static final String PAST_COOLDOWN = "wait 22";

    /**
     * JUnit gives each test an empty folder, so every test starts with no config or database; only
     * the restart test deliberately opens the same folder twice.
     */
    @TempDir
    File dir;

    @Test
    void enablesAnswersEveryCommandAndRemovesBubblesOnDisable() throws Exception {
        TestServer server = new TestServer(dir);
        // Called with no lines, run returns what the constructor printed, which holds the enable
        // log.
        assertTrue(server.run().contains("[INFO] [BelreDex] BelreDex enabled."));
        assertTrue(new File(dir, "plugins/BelreDex/config.yml").isFile());
        assertTrue(new File(dir, "plugins/BelreDex/belredex.db").isFile());
        // Six words give Bob an explicit location five blocks along x; Alice joins with a null
        // location.
        server.run("join Alice", "join Bob world 5 64 0");
        PluginDescriptionFile description;
        // Reading the commands from plugin.yml means any command added there is tested without
        // editing this loop.
        try (InputStream in = getClass().getResourceAsStream("/plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        for (String command : description.getCommands().keySet()) {
            // /join and /leave answer a bare call with their usage; every other answer is the plug-in's own.
            String answer = command.equals("join") || command.equals("leave") ? "[to Alice] /" + command + " global" : "[to Alice] <";
            // Passing the command as the message makes a failure name the command that did not
            // answer.
            assertTrue(server.run("Alice: /" + command).contains(answer), command);
        }
        // Switching to Proximity and speaking while Bob is nearby leaves a bubble to be listed.
        server.run("Alice: /s", "Alice: hello");
        assertTrue(server.run("entities").contains("[entity]"));
        // stop runs onDisable, after which no display entity may remain.
        assertFalse(server.run("stop", "entities").contains("[entity]"));
    }

    @Test
    void channelCommandsChooseWhereTheNextLineGoes() throws Exception {
        TestServer server = new TestServer(dir);
        // Bob is 500 blocks away, too far for Proximity, which the fourth message proves; he is in
        // Global and in Alice's party so the other channels reach him.
        server.run("join Alice", "join Bob world 500 64 0", "Bob: /join global", "Alice: /join global",
                "Alice: /pinv Bob", "Bob: /p accept");
        assertTrue(got(server.run("Alice: /t", "Alice: one"), "Bob", "<yellow>[Trade] "));
        assertTrue(got(server.run(PAST_COOLDOWN, "Alice: /g", "Alice: two"), "Bob", "<green>[Global] "));
        // Alice invited Bob, so she leads the party and her lines carry the leader tag.
        assertTrue(got(server.run(PAST_COOLDOWN, "Alice: /p", "Alice: three"), "Bob", "<blue>[Party Leader] "));
        String proximity = server.run(PAST_COOLDOWN, "Alice: /s", "Alice: four");
        assertFalse(got(proximity, "Bob", "four"));
        assertTrue(got(proximity, "Alice", "No one is near you"));
        // A line starting with a slash comes from the console, which the plug-in refuses.
        assertTrue(server.run("/g").contains("[console] <red>Only players can use BelreDex commands."));
    }

    @Test
    void joiningAndLeavingGlobal() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob");
        assertTrue(got(server.run("Alice: /join global"), "Alice", "You joined the Global channel."));
        // The channel name is matched in any case.
        assertTrue(got(server.run("Alice: /join GLOBAL"), "Alice", "You are already in the Global channel."));
        // Alice is put on Global before leaving, so leaving must also move her chat back to
        // Proximity.
        server.run("Alice: /g");
        assertTrue(got(server.run("Alice: /leave global"), "Alice", "You left the Global channel."));
        String after = server.run("Alice: still here");
        // leaveGlobal itself falls back to Proximity, so the chat path has nothing to repair.
        assertFalse(after.contains("no longer in Global"));
        assertTrue(got(after, "Bob", "still here"));
        assertFalse(after.contains("[Global]"));
        // Only global is accepted by /leave; anything else gets the usage line.
        assertTrue(server.run("Alice: /leave party").contains("[to Alice] /leave global"));
    }

    @Test
    void routesEachChannelToItsAudience() throws Exception {
        TestServer server = new TestServer(dir);
        // Bob is 60 blocks away in the same world, Carol 300 away, Dave in another world, Eve 500
        // away with spy rights, and Frank close by but ignoring Alice; Carol is a Global member
        // who also has spy rights.
        server.run("join Alice", "join Bob world 60 64 0", "join Carol world 0 64 300", "join Dave world_nether 0 64 0",
                "join Eve world 0 64 -500", "perm Eve belredex.spy", "join Frank world 5 64 5", "Frank: /ignore Alice",
                "Carol: /join global", "perm Carol belredex.spy");
        String proximity = server.run("Alice: near");
        assertTrue(got(proximity, "Bob", "near"));
        // Frank is within range, so his missing line shows an ignore outweighs distance.
        assertFalse(got(proximity, "Carol", "near") || got(proximity, "Dave", "near") || got(proximity, "Frank", "near"));
        // Dave is alone in his world, so his own line gets the no-listener notice instead.
        assertTrue(got(server.run("Dave: anyone?"), "Dave", "No one is near you"));

        String global = server.run(PAST_COOLDOWN, "Alice: /join global", "Alice: /g", "Alice: members");
        assertTrue(got(global, "Carol", "[Global]") && got(global, "Alice", "[Global]"));
        assertFalse(got(global, "Bob", "members"));
        // Eve is not in Global, so she gets exactly one spy copy of the message.
        assertEquals(1, global.lines().filter(l -> l.startsWith("[to Eve] [Spy] ")).count());
        // Carol already receives the message as a member, so she gets no spy copy.
        assertFalse(global.contains("[to Carol] [Spy]"));

        String trade = server.run(PAST_COOLDOWN, "Alice: /t", "Alice: selling");
        // Trade reaches every player whatever their distance, world or Global membership, but not
        // one who ignores the speaker.
        for (String name : new String[] {"Bob", "Carol", "Dave", "Eve"}) assertTrue(got(trade, name, "[Trade]"), name);
        assertFalse(got(trade, "Frank", "selling"));

        String party = server.run("Alice: /pinv Bob", "Bob: /p accept", PAST_COOLDOWN, "Alice: /p", "Alice: plans");
        assertTrue(got(party, "Bob", "[Party Leader]"));
        // Dave is not in the party, so party lines never reach him.
        assertFalse(got(party, "Dave", "plans"));
    }

    @Test
    void moderationRefusesAndRewritesChat() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol", "perm Carol belredex.bypass", "join Dave");
        server.run("Alice: first");
        // The second line comes inside the one-second cooldown.
        assertTrue(got(server.run("Alice: second"), "Alice", "You are sending messages too quickly."));
        // FIRST with a trailing space equals first once case and spaces are dropped, which also
        // shows the refused second line was not remembered as the last message.
        assertTrue(got(server.run(PAST_COOLDOWN, "Alice: FIRST "), "Alice", "detected as spam and blocked. You are muted for 30s."));
        // The spam mute outlasts the cooldown, so even new text is refused.
        assertTrue(got(server.run(PAST_COOLDOWN, "Alice: later"), "Alice", "You are muted for spam."));

        // All of Bob's letters are capitals, so Dave receives the line lowercased.
        assertTrue(got(server.run("Bob: THIS IS ALL CAPS"), "Dave", "this is all caps"));
        // Heck is replaced by four stars, one per letter, while the rest of the line is kept.
        assertTrue(got(server.run(PAST_COOLDOWN, "Bob: what the Heck"), "Dave", "what the ****"));

        // Carol has the bypass permission, so two identical all-caps lines with a blocked word,
        // sent without a wait, both arrive unchanged.
        String bypass = server.run("Carol: HEY YOU THERE darn", "Carol: HEY YOU THERE darn");
        assertEquals(2, bypass.lines().filter(l -> l.startsWith("[to Dave] ") && l.contains("HEY YOU THERE darn")).count());

        server.run("Dave: /join global", "Dave: /g");
        for (int i = 1; i <= 5; i++) assertTrue(got(server.run(PAST_COOLDOWN, "Dave: global " + i), "Dave", "[Global]"));
        // Five Global lines sent well inside the window fill the limit, so the sixth is refused.
        assertTrue(got(server.run(PAST_COOLDOWN, "Dave: global 6"), "Dave", "message limit for this channel"));
        // The limit is per channel, and Proximity has none, so Dave can still talk nearby.
        assertTrue(got(server.run(PAST_COOLDOWN, "Dave: /s", "Dave: nearby"), "Bob", "nearby"));
    }

    @Test
    void namesMentionsLinksAndItemsAreInteractive() throws Exception {
        TestServer server = new TestServer(dir);
        // Carol ignores Alice, so the later mention of Carol must not ring her sound.
        server.run("join Alice", "join Bob", "join Carol", "Carol: /ignore Alice");
        String mention = server.run("Alice: hi @Bob see https://example.com/x");
        assertTrue(got(mention, "Bob", "<click:suggest_command:'/w Alice'><hover:show_text:'Name: Alice<newline>"));
        assertTrue(got(mention, "Bob", "<yellow><click:suggest_command:'/w Bob'><hover:show_text:'Name: Bob"));
        assertTrue(got(mention, "Bob", "<click:open_url:'https://example.com/x'>"));
        // Bob is mentioned with sounds on, so a sound is played to him.
        assertTrue(mention.contains("[sound Bob] ENTITY_EXPERIENCE_ORB_PICKUP"));

        assertTrue(got(server.run("Bob: /mention"), "Bob", "Mention sounds disabled."));
        String muted = server.run(PAST_COOLDOWN, "Alice: again @Bob and @Carol");
        // With sounds off the mention is still highlighted in Bob's text.
        assertTrue(got(muted, "Bob", "@Bob</hover>"));
        assertFalse(muted.contains("[sound Bob]") || muted.contains("[sound Carol]"));
        // The second toggle turns sounds back on, leaving Bob as every other test expects.
        assertTrue(got(server.run("Bob: /mention"), "Bob", "Mention sounds enabled."));

        server.run("hold Alice DIAMOND_SWORD Dawn Blade");
        String items = server.run(PAST_COOLDOWN, "Alice: [item] or [item]?");
        // Splitting with limit -1 keeps the trailing piece, so the piece count minus one is the
        // number of item hovers: two tags give three pieces and a count of 2.
        assertEquals(2, items.lines().filter(l -> l.startsWith("[to Bob] ")).findFirst().orElse("")
                .split("<hover:show_item:diamond_sword>Dawn Blade</hover>", -1).length - 1);
        String cooldown = server.run(PAST_COOLDOWN, "Alice: [item] again");
        // A third item link soon after is refused and never delivered to Bob.
        assertTrue(got(cooldown, "Alice", "You are on item-link cooldown for 7s."));
        assertFalse(got(cooldown, "Bob", "again"));
    }

    @Test
    void whispersAndReplies() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol", "join Eve", "op Eve");
        // The target name is matched regardless of case.
        String whisper = server.run("Alice: /w bob meet at spawn");
        assertTrue(got(whisper, "Bob", "[Alice -> Bob]: </light_purple><light_purple>meet at spawn"));
        assertTrue(got(whisper, "Alice", "[Alice -> Bob]: "));
        // Eve was made an operator, which is enough for her to get the spy copy.
        assertTrue(got(whisper, "Eve", "[Spy] <light_purple>[Alice -> Bob]: "));
        assertFalse(got(whisper, "Carol", "meet"));
        // Bob's /r goes to Alice, the last player who whispered to him.
        assertTrue(got(server.run("Bob: /r on my way"), "Alice", "[Bob -> Alice]: </light_purple><light_purple>on my way"));
        assertTrue(got(server.run("Carol: /r hello?"), "Carol", "No one to reply to."));
        // The backslashes are escaped angle brackets, printed as they stand in the message text.
        assertTrue(got(server.run("Alice: /w Bob"), "Alice", "Usage: /w \\<player> \\<message>"));
        assertTrue(got(server.run("Alice: /r"), "Alice", "Usage: /r \\<message>"));
        server.run("Bob: /ignore Alice");
        String ignored = server.run("Alice: /w Bob still there?");
        assertTrue(got(ignored, "Alice", "That player is ignoring you."));
        assertFalse(got(ignored, "Bob", "still there"));
    }

    @Test
    void mailReachesAnOfflinePlayerInOrderAsTyped() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Carol");
        // Bob has never joined, so the whisper goes to his mailbox; the red tag must stay plain
        // text.
        assertTrue(got(server.run("Alice: /w Bob <red>hi"), "Alice", "Player is offline. Sent to mailbox."));
        server.run("Carol: /w Bob second note");
        // No unread notice within 30 ticks of the join; the next assertion finds it once 15 more
        // ticks have passed.
        assertFalse(server.run("join Bob", "wait 30").contains("unread"));
        assertTrue(got(server.run("wait 15"), "Bob", "You have 2 unread messages! Type /mail to read them."));
        // The MiniMessage form of the plain text "<red>hi": escaped once, never formatted.
        String mail = server.run("Bob: /mail");
        // Both notes appear in the order sent, one per line.
        assertTrue(mail.contains("[to Bob] From Alice: \\<red>hi\n[to Bob] From Carol: second note"), mail);
        // Reading the mail marks it read, so a second /mail finds none.
        assertTrue(got(server.run("Bob: /mail"), "Bob", "You have no unread mail."));
    }

    @Test
    void partiesInviteAcceptDenyMessageAndLeave() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol", "join Dave");
        String invite = server.run("Alice: /pinv Bob");
        assertTrue(got(invite, "Bob", "Alice has invited you to a party!"));
        assertTrue(got(invite, "Alice", "Invite sent to Bob"));
        String accept = server.run("Bob: /p accept");
        assertTrue(got(accept, "Bob", "You joined the party.") && got(accept, "Alice", "Bob accepted your invite."));
        String deny = server.run("Alice: /pinv Carol", "Carol: /p deny");
        assertTrue(got(deny, "Carol", "You denied the party invite.") && got(deny, "Alice", "Carol denied your invite."));
        // Denying removed the pending invite, so nothing is left to accept.
        assertTrue(got(server.run("Carol: /p accept"), "Carol", "You have no pending party invites."));
        String message = server.run("Bob: /p hello team");
        assertTrue(got(message, "Alice", "[Party] <aqua>Bob") && got(message, "Bob", "hello team"));
        assertFalse(got(message, "Carol", "hello team"));
        assertTrue(got(server.run("Bob: /pinv Carol"), "Bob", "Only party leaders can invite."));
        assertTrue(got(server.run("Bob: /pleave"), "Bob", "You left your party."));
        // With Bob gone Alice is left alone, and she is no longer counted as in a party.
        assertTrue(got(server.run("Alice: /p anyone?"), "Alice", "You are not in a party."));

        server.run("Alice: /pinv Dave", "Dave: /p accept");
        assertTrue(got(server.run("Alice: /pleave"), "Alice", "You left your party."));
        // When the leader leaves, the remaining member is out of the party too.
        assertTrue(got(server.run("Dave: /p anyone?"), "Dave", "You are not in a party."));
        // Dave is free to start a party of his own by inviting.
        assertTrue(got(server.run("Dave: /pinv Carol"), "Dave", "Invite sent to Carol"));
    }

    @Test
    void ignoresAreOneWayAndOutliveARestart() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob");
        assertTrue(got(server.run("Alice: /ignore Bob"), "Alice", "You are now ignoring Bob"));
        // Ignoring someone already ignored must not log a warning.
        assertFalse(server.run("Alice: /ignore Bob").contains("[WARNING]"));
        assertFalse(got(server.run("Bob: can you hear me"), "Alice", "can you hear me"));
        // The ignore is one-way: Alice still reaches Bob.
        assertTrue(got(server.run("Alice: I can talk"), "Bob", "I can talk"));
        server.run("stop");

        // A new server on the same folder must reload the ignore from the stored data.
        TestServer restarted = new TestServer(dir);
        restarted.run("join Alice", "join Bob");
        assertFalse(got(restarted.run("Bob: still ignored"), "Alice", "still ignored"));
        assertTrue(got(restarted.run("Alice: /unignore Bob"), "Alice", "You no longer ignore Bob"));
        // Bob spoke just before, so the cooldown is waited out before his next line.
        assertTrue(got(restarted.run(PAST_COOLDOWN, "Bob: heard now"), "Alice", "heard now"));
    }

    @Test
    void bubblesFollowTheSpeakerAndExpire() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob world 20 64 0", "join Carol world_nether 0 64 0");
        server.run("Alice: over here");
        // The bubble sits above Alice's join point at her x and z.
        assertTrue(server.run("entities").contains("[entity] world 0.0 66.2 0.0 <white>"));
        // Two ticks after Alice moves, the bubble is at her new position.
        assertTrue(server.run("move Alice world 10 64 0", "wait 2", "entities").contains("[entity] world 10.0 66.2 0.0 "));
        // After 80 ticks the bubble has expired and is removed.
        assertFalse(server.run("wait 80", "entities").contains("[entity]"));
        server.run(PAST_COOLDOWN, "Alice: once more");
        // A bubble still live when its speaker quits is removed with them.
        assertFalse(server.run("quit Alice", "entities").contains("[entity]"));
        // Carol has no one in range, so her line leaves no bubble.
        server.run("Carol: alone");
        assertFalse(server.run("entities").contains("[entity]"));
    }

    @Test
    void helpListsTheCommands() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice");
        // Both commands must print the same help header and whisper line.
        for (String command : new String[] {"belredex", "chat"}) {
            String help = server.run("Alice: /" + command);
            assertTrue(got(help, "Alice", "BelreDex Commands:") && got(help, "Alice", "/w \\<player> \\<msg> - Whisper to player"), command);
        }
    }

    @Test
    void tabCompletesNamesAndMentions() throws Exception {
        TestServer server = new TestServer(dir);
        // Bella ignores Alice, which matters only to the mention completions.
        server.run("join Alice", "join Bob", "join Bella", "join Carl", "Bella: /ignore Alice");
        for (String command : new String[] {"w", "pinv", "ignore", "unignore"}) {
            String names = server.run("tab Alice /" + command + " b");
            // Completion matches b regardless of case and leaves out Carl.
            assertTrue(names.contains("Bob") && names.contains("Bella") && !names.contains("Carl"), command);
        }
        // After the player name, the message text gets an empty completion list.
        assertTrue(server.run("tab Alice /w Bob h").contains("[tab Alice] \n"));
        String mentions = server.run("tab Alice hi @");
        assertTrue(mentions.contains("@Bob") && mentions.contains("@Carl"));
        // Mention completions leave out the typist and anyone who ignores them.
        assertFalse(mentions.contains("@Alice") || mentions.contains("@Bella"));
    }
}
