// Stand-in for Paper's API, not the real server: the statistics the plug-in reads.
package org.bukkit;

public enum Statistic {
    /** Ticks played, despite the name. */
    PLAY_ONE_MINUTE
}
