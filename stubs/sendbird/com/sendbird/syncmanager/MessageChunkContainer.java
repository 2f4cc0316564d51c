// Part of the SendBird SyncManager stand-in (com.sendbird.syncmanager): the chunks of history the cache
// holds, kept in memory. Its handlers are called before a method returns.
package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.List;

class MessageChunkContainer {
    private final List<MessageChunk> mChunks = new ArrayList<>();

    void setup(CompletionHandler handler) {
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    synchronized void clear() {
        mChunks.clear();
    }

    void upsertChunk(MessageChunk chunk, CompletionHandler handler) {
        synchronized (this) {
            if (!mChunks.contains(chunk)) {
                mChunks.add(chunk);
            }
        }
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    void deleteChunks(List<MessageChunk> chunks, CompletionHandler handler) {
        synchronized (this) {
            mChunks.removeAll(chunks);
        }
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    /** The chunks of the message's channel (whose filter takes it) that start or end at it. */
    synchronized List<MessageChunk> getChunksContainingMessageAsEdge(BaseMessage message) {
        List<MessageChunk> result = new ArrayList<>();
        for (MessageChunk chunk : mChunks) {
            if (chunk.getChannelUrl().equals(message.getChannelUrl()) && chunk.getFilter().matches(message)
                    && (chunk.getStartAt() == message.getCreatedAt() || chunk.getEndAt() == message.getCreatedAt())) {
                result.add(chunk);
            }
        }
        return result;
    }

    synchronized List<MessageChunk> getChunksStartAtBeforeOffset(String channelUrl, long offset) {
        List<MessageChunk> result = new ArrayList<>();
        for (MessageChunk chunk : mChunks) {
            if (chunk.getChannelUrl().equals(channelUrl) && chunk.getStartAt() < offset) {
                result.add(chunk);
            }
        }
        return result;
    }

    /** The newest cached message of the chunk created before its end, or null when there is none. */
    void getPreviousMessageInChunk(MessageChunk chunk, MessageContainer.GetSingleMessageHandler handler) {
        List<BaseMessage> messages = MessageManager.getInstance().getMessageContainer()
                .getMessages(chunk.getChannelUrl(), chunk.getFilter(), chunk.getStartAt() - 1, chunk.getEndAt());
        handler.onResult(messages.isEmpty() ? null : messages.get(messages.size() - 1), null);
    }

    /**
     * The chunk of the channel and filter that spans the timestamp. With isNearest, when none spans it,
     * the chunk whose edge is closest to it.
     */
    synchronized MessageChunk getChunkByTimestamp(String channelUrl, MessageFilter filter, long timestamp, boolean isNearest) {
        MessageChunk nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        for (MessageChunk chunk : mChunks) {
            if (!chunk.getChannelUrl().equals(channelUrl) || !chunk.getFilter().equals(filter)) {
                continue;
            }
            if (chunk.getStartAt() <= timestamp && timestamp <= chunk.getEndAt()) {
                return chunk;
            }
            long distance = timestamp < chunk.getStartAt() ? chunk.getStartAt() - timestamp : timestamp - chunk.getEndAt();
            if (distance < nearestDistance) {
                nearest = chunk;
                nearestDistance = distance;
            }
        }
        return isNearest ? nearest : null;
    }

    /** Joins the new chunk with every stored chunk of its channel and filter that it overlaps, and stores it. */
    void mergeIntersectedChunks(MessageChunk newChunk, CompletionHandler handler) {
        synchronized (this) {
            List<MessageChunk> merged = new ArrayList<>();
            for (MessageChunk chunk : mChunks) {
                if (chunk == newChunk || !chunk.getChannelUrl().equals(newChunk.getChannelUrl())
                        || !chunk.getFilter().equals(newChunk.getFilter())
                        || chunk.getEndAt() < newChunk.getStartAt() || chunk.getStartAt() > newChunk.getEndAt()) {
                    continue;
                }
                if (chunk.getStartAt() < newChunk.getStartAt()) {
                    newChunk.setStartAt(chunk.getStartAt());
                    newChunk.setStartSynced(chunk.isStartSynced());
                }
                if (chunk.getEndAt() > newChunk.getEndAt()) {
                    newChunk.setEndAt(chunk.getEndAt());
                    newChunk.setEndSynced(chunk.isEndSynced());
                }
                merged.add(chunk);
            }
            mChunks.removeAll(merged);
            if (!mChunks.contains(newChunk)) {
                mChunks.add(newChunk);
            }
        }
        if (handler != null) {
            handler.onCompleted(null);
        }
    }
}
