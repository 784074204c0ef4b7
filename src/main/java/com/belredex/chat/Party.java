/*
 * Holds one party: a fixed leader plus a copy-on-write list of the other members. addMember
 * rejects the leader and anyone already in the list, so the leader never appears in members and
 * every size adds one for them.
 */
package com.belredex.chat;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Party {

    public static final int MAX_PLAYERS = 10;

    private final UUID leader;

    private final CopyOnWriteArrayList<UUID> members = new CopyOnWriteArrayList<>();

    public Party(UUID leader) {
        this.leader = leader;
    }

    public UUID getLeader() {
        return leader;
    }

    /**
     * Returns the live backing list rather than a copy; each iterator over it works on a snapshot.
     */
    public List<UUID> getMembers() {
        return members;
    }

    /**
     * Total party size including leader.
     */
    public int sizeIncludingLeader() {
        return 1 + members.size();
    }

    public boolean isFull() {
        // With MAX_PLAYERS at 10, the party is full at the leader plus 9 members.
        return sizeIncludingLeader() >= MAX_PLAYERS;
    }

    public boolean isEmpty() {
        return sizeIncludingLeader() == 0;
    }

    public boolean contains(UUID player) {
        if (player == null) return false;
        if (player.equals(leader)) return true;
        return members.contains(player);
    }

    public boolean addMember(UUID player) {
        if (player == null) return false;
        // The contains check covers the leader too, so no UUID is stored twice.
        if (contains(player)) return false;
        if (isFull()) return false;
        return members.add(player);
    }

    public boolean removeMember(UUID player) {
        if (player == null) return false;
        return members.remove(player);
    }
}
