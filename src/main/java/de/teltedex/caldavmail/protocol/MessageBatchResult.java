package de.teltedex.caldavmail.protocol;

import java.util.Map;
import java.util.Set;

/**
 * liveUids lists every message still in the folder; loadedMessages holds only those parsed in
 * this batch, keyed by UID.
 */
public final class MessageBatchResult {
    private final Set<String> liveUids;
    private final Map<String, MessageContent> loadedMessages;

    public MessageBatchResult(Set<String> liveUids, Map<String, MessageContent> loadedMessages) {
        this.liveUids = liveUids;
        this.loadedMessages = loadedMessages;
    }

    public Set<String> getLiveUids() {
        return liveUids;
    }

    public Map<String, MessageContent> getLoadedMessages() {
        return loadedMessages;
    }
}
