// Stand-in for Paper's API, not the real server: asks for completions of a typed line, off the main thread.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Unlike Paper's class, this one extends no Event and has no cancelled flag.
 */
public class AsyncTabCompleteEvent {

    private final CommandSender sender;
    private final String buffer;
    private List<String> completions = new ArrayList<>();
    private boolean handled;

    public AsyncTabCompleteEvent(CommandSender sender, String buffer) {
        this.sender = sender;
        this.buffer = buffer;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getBuffer() {
        return buffer;
    }

    public List<String> getCompletions() {
        return completions;
    }

    public void setCompletions(List<String> completions) {
        this.completions = completions;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
