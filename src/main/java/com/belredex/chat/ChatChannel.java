/*
 * Channels a player can have active; ChannelManager falls back to PROXIMITY.
 */
package com.belredex.chat;

public enum ChatChannel {
    PROXIMITY,
    GLOBAL,
    TRADE,
    PARTY
}
