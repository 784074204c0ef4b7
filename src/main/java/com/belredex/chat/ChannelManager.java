/*
 * Keeps per-player chat state in memory: each player's chosen channel, the players opted into
 * global chat, parties and pending party invites. Parties live in two maps that must stay in step:
 * partiesByLeader maps a leader to its Party, and memberToLeader maps each non-leader member back
 * to that leader. Lookups for a player therefore check the leader map first and fall back to the
 * member map. Changes to one party are synchronized on its Party object, while the maps themselves
 * are concurrent. leaveGlobal and leaveParty switch the player's channel back to PROXIMITY when it
 * pointed at what they left.
 */
package com.belredex.chat;

import com.belredex.BelreDexPlugin;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChannelManager {

    private final BelreDexPlugin plugin;

    
    /**
     * A player with no entry here counts as PROXIMITY in getActiveChannel.
     */
    private final Map<UUID, ChatChannel> activeChannels = new ConcurrentHashMap<>();

    
    private final Set<UUID> globalOptIns = new CopyOnWriteArraySet<>();

    private final Map<UUID, Party> partiesByLeader = new ConcurrentHashMap<>();
    
    /**
     * Holds only non-leader members; a leader is found through partiesByLeader instead.
     */
    private final Map<UUID, UUID> memberToLeader = new ConcurrentHashMap<>();
    
    /**
     * Keyed by invitee, so a newer invite to the same player replaces the older one.
     */
    private final Map<UUID, UUID> pendingInvites = new ConcurrentHashMap<>();

    public ChannelManager(BelreDexPlugin plugin) {
        this.plugin = plugin;
    }

    public ChatChannel getActiveChannel(UUID player) {
        return activeChannels.getOrDefault(player, ChatChannel.PROXIMITY);
    }

    public void setActiveChannel(UUID player, ChatChannel channel) {
        if (player == null || channel == null) return;
        activeChannels.put(player, channel);
    }

    public void clearActiveChannel(UUID player) {
        if (player == null) return;
        activeChannels.remove(player);
    }

    public boolean joinGlobal(UUID player) {
        if (player == null) return false;
        // Returns false when the player was already opted in, because Set.add reports no change.
        return globalOptIns.add(player);
    }

    public boolean leaveGlobal(UUID player) {
        if (player == null) return false;
        boolean removed = globalOptIns.remove(player);
        ChatChannel active = activeChannels.get(player);
        // The channel is reset only if the player really was opted in, so a player who was never
        // in global keeps their current channel.
        if (removed && active == ChatChannel.GLOBAL) {
            
            activeChannels.put(player, ChatChannel.PROXIMITY);
        }
        return removed;
    }

    public boolean isInGlobal(UUID player) {
        if (player == null) return false;
        return globalOptIns.contains(player);
    }



    public Optional<Party> createParty(UUID leader) {
        if (leader == null) return Optional.empty();
        Party existing = partiesByLeader.get(leader);
        // A leader who asks again gets their existing party back instead of a second one.
        if (existing != null) return Optional.of(existing);
        // A player who is already a member of another party cannot found one, and the empty
        // Optional signals this.
        if (memberToLeader.containsKey(leader)) return Optional.empty();
        Party party = new Party(leader);
        partiesByLeader.put(leader, party);
        return Optional.of(party);
    }

    public Optional<Party> getPartyByLeader(UUID leader) {
        if (leader == null) return Optional.empty();
        return Optional.ofNullable(partiesByLeader.get(leader));
    }

    public Optional<Party> getPartyForPlayer(UUID player) {
        if (player == null) return Optional.empty();
        Party asLeader = partiesByLeader.get(player);
        if (asLeader != null) return Optional.of(asLeader);
        UUID leader = memberToLeader.get(player);
        if (leader == null) return Optional.empty();
        return Optional.ofNullable(partiesByLeader.get(leader));
    }

    public boolean joinParty(UUID leader, UUID player) {
        if (leader == null || player == null) return false;
        Party party = partiesByLeader.get(leader);
        if (party == null) return false;
        // Locking the party makes the fullness check and the add a single step. With 9 players,
        // two joins at once cannot both pass isFull and push the party to 11.
        synchronized (party) {
            if (party.isFull()) return false;
            boolean ok = party.addMember(player);
            // The reverse mapping is written only after Party accepts the player, so a duplicate
            // or rejected join leaves it untouched.
            if (ok) memberToLeader.put(player, leader);
            return ok;
        }
    }

    /**
     * Remove a player from their party. If they own a party, disband it.
     */
    public boolean leaveParty(UUID player) {
        if (player == null) return false;
        Party leaderParty = partiesByLeader.get(player);
        if (leaderParty != null) {
            synchronized (leaderParty) {
                // Every member's reverse entry is cleared before the party is dropped, so none of
                // them still resolves to this leader.
                for (UUID m : leaderParty.getMembers()) memberToLeader.remove(m);
                partiesByLeader.remove(player);
            }
            ChatChannel activeLeader = activeChannels.get(player);
            if (activeLeader == ChatChannel.PARTY) {
                activeChannels.put(player, ChatChannel.PROXIMITY);
            }
            return true;
        }

        UUID leader = memberToLeader.get(player);
        if (leader == null) return false;
        Party party = partiesByLeader.get(leader);
        // This is a stale reverse entry whose party no longer exists. It is dropped, and the
        // method reports that nothing was removed.
        if (party == null) {
            memberToLeader.remove(player);
            return false;
        }
        boolean removed;
        synchronized (party) {
            removed = party.removeMember(player);
            memberToLeader.remove(player);
            ChatChannel activeMember = activeChannels.get(player);
            if (activeMember == ChatChannel.PARTY) {
                activeChannels.put(player, ChatChannel.PROXIMITY);
            }
            // A party dissolves once only its leader is left. For example, with a leader and one
            // member, the member leaves and the size falls from 2 to 1.
            if (party.sizeIncludingLeader() <= 1) {
                partiesByLeader.remove(leader);

                ChatChannel activeL = activeChannels.get(leader);
                if (activeL == ChatChannel.PARTY) {
                    activeChannels.put(leader, ChatChannel.PROXIMITY);
                }
            }
        }
        return removed;
    }

    /**
     * Disband a party (leader only).
     */
    public boolean disbandParty(UUID leader) {
        if (leader == null) return false;
        Party party = partiesByLeader.get(leader);
        if (party == null) return false;
        synchronized (party) {
            // Drops every member's reverse entry first, for the same reason as in leaveParty.
            for (UUID m : party.getMembers()) memberToLeader.remove(m);
            partiesByLeader.remove(leader);
        }
        return true;
    }

    public void putPendingInvite(UUID invitee, UUID leader) {
        if (invitee == null || leader == null) return;
        pendingInvites.put(invitee, leader);
    }

    public Optional<UUID> getPendingInviteLeader(UUID invitee) {
        if (invitee == null) return Optional.empty();
        return Optional.ofNullable(pendingInvites.get(invitee));
    }

    public void removePendingInvite(UUID invitee) {
        if (invitee == null) return;
        pendingInvites.remove(invitee);
    }

    /**
     * If player is a leader, returns them. If player is a member, returns the leader.
     */
    public Optional<UUID> getLeaderForPlayer(UUID player) {
        if (player == null) return Optional.empty();
        if (partiesByLeader.containsKey(player)) return Optional.of(player);
        UUID leader = memberToLeader.get(player);
        return Optional.ofNullable(leader);
    }
}
