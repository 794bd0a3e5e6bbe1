// Stand-in for the Transcoder library's video strategy (not available here): a size cap for the
// longest side and a target bit rate.
package com.otaliastudios.transcoder.strategy;

/**
 * Only stores values; the library's strategy also builds the output format.
 */
public class DefaultVideoStrategy {
    private final int maxSize;
    private final long bitRate;

    private DefaultVideoStrategy(int maxSize, long bitRate) {
        this.maxSize = maxSize;
        this.bitRate = bitRate;
    }

    public static Builder atMost(int maxSize) { return new Builder(maxSize); }

    /** Stand-in plumbing: the longest side in px. */
    public int getMaxSize() { return maxSize; }

    /** Stand-in plumbing: bits per second, 0 for the encoder's default. */
    public long getBitRate() { return bitRate; }

    public static class Builder {
        private final int maxSize;
        private long bitRate;

        Builder(int maxSize) { this.maxSize = maxSize; }

        public Builder bitRate(long bitRate) { this.bitRate = bitRate; return this; }

        public DefaultVideoStrategy build() { return new DefaultVideoStrategy(maxSize, bitRate); }
    }
}
