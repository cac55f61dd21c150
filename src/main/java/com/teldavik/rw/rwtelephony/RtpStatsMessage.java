/*
 * Defines Wire protobuf messages for reporting RTP statistics: an outer message with a required
 * integer id, an optional receiver-side block and an optional sender-side block. Each type is
 * immutable and is created through its nested Builder, whose build() passes the builder to a
 * private constructor that copies its fields and then calls setBuilder. The tags in the ProtoField
 * annotations fix the wire format, so a tag must not be changed or reused once data has been
 * exchanged. All three types cache their hash in the inherited hashCode field, folding the fields
 * in declaration order with a multiplier of 37.
 */
package com.teldavik.rw.rwtelephony;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import okio.ByteString;

public final class RtpStatsMessage extends Message {

    /**
     * Neither constructor applies this constant, so id stays null unless a value is passed;
     * DEFAULT_ID only gives 0 to code that wants a fallback.
     */
    public static final Integer DEFAULT_ID = 0;

    /**
     * The REQUIRED label is what makes Builder.build() insist on id, while the two stats fields
     * are optional and may be null.
     */
    @ProtoField(tag = 1, type = Message.Datatype.INT32, label = Message.Label.REQUIRED)
    public final Integer id;

    @ProtoField(tag = 2)
    public final ReceiverStats receiver_stats;

    @ProtoField(tag = 3)
    public final SenderStats sender_stats;

    /**
     * Stores the arguments as given and checks nothing, so the required-id rule is enforced only
     * on the Builder path.
     */
    public RtpStatsMessage(Integer id, ReceiverStats receiver_stats, SenderStats sender_stats) {
        this.id = id;
        this.receiver_stats = receiver_stats;
        this.sender_stats = sender_stats;
    }

    private RtpStatsMessage(Builder builder) {
        this(builder.id, builder.receiver_stats, builder.sender_stats);
        // Runs after the fields are assigned and hands Wire the builder, so unknown fields the
        // builder collected stay on the message.
        setBuilder(builder);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof RtpStatsMessage)) return false;
        RtpStatsMessage o = (RtpStatsMessage) other;
        // Message's static equals helper treats two nulls as equal, and the nested stats are
        // compared with their own equals, so equality is deep.
        return equals(id, o.id)
                && equals(receiver_stats, o.receiver_stats)
                && equals(sender_stats, o.sender_stats);
    }

    @Override
    public int hashCode() {
        // A hashCode of 0 means not yet computed. Example: id=1 with both stats null gives 1, then
        // 1*37+0=37, then 37*37+0=1369, which is cached. A message whose hash comes out as exactly
        // 0 is recomputed on every call, which still gives the same answer because the fields are
        // final.
        int result = hashCode;
        if (result == 0) {
            result = id != null ? id.hashCode() : 0;
            result = result * 37 + (receiver_stats != null ? receiver_stats.hashCode() : 0);
            result = result * 37 + (sender_stats != null ? sender_stats.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    /**
     * Mutable collector whose setters return this for chaining; its public fields can also be
     * assigned directly.
     */
    public static final class Builder extends Message.Builder<RtpStatsMessage> {

        public Integer id;

        public ReceiverStats receiver_stats;

        public SenderStats sender_stats;

        public Builder() {
        }

        /**
         * super(message) must run first; a null message leaves an empty builder instead of
         * throwing.
         */
        public Builder(RtpStatsMessage message) {
            super(message);
            if (message == null) return;
            this.id = message.id;
            this.receiver_stats = message.receiver_stats;
            this.sender_stats = message.sender_stats;
        }

        public Builder id(Integer id) {
            this.id = id;
            return this;
        }

        public Builder receiver_stats(ReceiverStats receiver_stats) {
            this.receiver_stats = receiver_stats;
            return this;
        }

        public Builder sender_stats(SenderStats sender_stats) {
            this.sender_stats = sender_stats;
            return this;
        }

        @Override
        public RtpStatsMessage build() {
            // Fails when id was never set, because tag 1 is REQUIRED; the stats fields may stay
            // null.
            checkRequiredFields();
            return new RtpStatsMessage(this);
        }
    }

    /**
     * Receiver-side counters: nine optional INT32 fields and one bytes field, none REQUIRED.
     */
    public static final class ReceiverStats extends Message {

        public static final Integer DEFAULT_PKT_INDEX = 0;

        public static final Integer DEFAULT_BYTE_COUNT = 0;

        public static final Integer DEFAULT_NUM_CUMULATIVE = 0;

        public static final Integer DEFAULT_NUM_CUMULATIVE_DROP = 0;

        public static final Integer DEFAULT_NUM_CUMULATIVE_DISCARDED_OLD = 0;

        public static final Integer DEFAULT_NUM_CUMULATIVE_DROPPED_OVERFLOW = 0;

        public static final Integer DEFAULT_JITTER = 0;

        public static final Integer DEFAULT_MAX_JITTER = 0;

        public static final Integer DEFAULT_SYNCHRONIZATION_SOURCE = 0;

        /**
         * Like the integer defaults it is not applied by the constructor, so an unset pkt_mask
         * stays null rather than empty.
         */
        public static final ByteString DEFAULT_PKT_MASK = ByteString.EMPTY;

        @ProtoField(tag = 1, type = Message.Datatype.INT32)
        public final Integer pkt_index;

        @ProtoField(tag = 2, type = Message.Datatype.INT32)
        public final Integer byte_count;

        @ProtoField(tag = 3, type = Message.Datatype.INT32)
        public final Integer num_cumulative;

        @ProtoField(tag = 4, type = Message.Datatype.INT32)
        public final Integer num_cumulative_drop;

        @ProtoField(tag = 5, type = Message.Datatype.INT32)
        public final Integer num_cumulative_discarded_old;

        @ProtoField(tag = 6, type = Message.Datatype.INT32)
        public final Integer num_cumulative_dropped_overflow;

        @ProtoField(tag = 7, type = Message.Datatype.INT32)
        public final Integer jitter;

        @ProtoField(tag = 8, type = Message.Datatype.INT32)
        public final Integer max_jitter;

        @ProtoField(tag = 9, type = Message.Datatype.INT32)
        public final Integer synchronization_source;

        /**
         * ByteString is immutable, so the builder and the message can share one instance without
         * either seeing changes from the other.
         */
        @ProtoField(tag = 10, type = Message.Datatype.BYTES)
        public final ByteString pkt_mask;

        public ReceiverStats(Integer pkt_index, Integer byte_count, Integer num_cumulative, Integer num_cumulative_drop, Integer num_cumulative_discarded_old, Integer num_cumulative_dropped_overflow, Integer jitter, Integer max_jitter, Integer synchronization_source, ByteString pkt_mask) {
            this.pkt_index = pkt_index;
            this.byte_count = byte_count;
            this.num_cumulative = num_cumulative;
            this.num_cumulative_drop = num_cumulative_drop;
            this.num_cumulative_discarded_old = num_cumulative_discarded_old;
            this.num_cumulative_dropped_overflow = num_cumulative_dropped_overflow;
            this.jitter = jitter;
            this.max_jitter = max_jitter;
            this.synchronization_source = synchronization_source;
            this.pkt_mask = pkt_mask;
        }

        private ReceiverStats(Builder builder) {
            this(builder.pkt_index, builder.byte_count, builder.num_cumulative, builder.num_cumulative_drop, builder.num_cumulative_discarded_old, builder.num_cumulative_dropped_overflow, builder.jitter, builder.max_jitter, builder.synchronization_source, builder.pkt_mask);
            setBuilder(builder);
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof ReceiverStats)) return false;
            ReceiverStats o = (ReceiverStats) other;
            // All ten fields must match; pkt_mask is compared by ByteString content, not by
            // reference.
            return equals(pkt_index, o.pkt_index)
                    && equals(byte_count, o.byte_count)
                    && equals(num_cumulative, o.num_cumulative)
                    && equals(num_cumulative_drop, o.num_cumulative_drop)
                    && equals(num_cumulative_discarded_old, o.num_cumulative_discarded_old)
                    && equals(num_cumulative_dropped_overflow, o.num_cumulative_dropped_overflow)
                    && equals(jitter, o.jitter)
                    && equals(max_jitter, o.max_jitter)
                    && equals(synchronization_source, o.synchronization_source)
                    && equals(pkt_mask, o.pkt_mask);
        }

        @Override
        public int hashCode() {
            // Same caching as the outer message over ten fields; when every field is null each
            // step yields 0, so an empty ReceiverStats recomputes its hash on every call.
            int result = hashCode;
            if (result == 0) {
                result = pkt_index != null ? pkt_index.hashCode() : 0;
                result = result * 37 + (byte_count != null ? byte_count.hashCode() : 0);
                result = result * 37 + (num_cumulative != null ? num_cumulative.hashCode() : 0);
                result = result * 37 + (num_cumulative_drop != null ? num_cumulative_drop.hashCode() : 0);
                result = result * 37 + (num_cumulative_discarded_old != null ? num_cumulative_discarded_old.hashCode() : 0);
                result = result * 37 + (num_cumulative_dropped_overflow != null ? num_cumulative_dropped_overflow.hashCode() : 0);
                result = result * 37 + (jitter != null ? jitter.hashCode() : 0);
                result = result * 37 + (max_jitter != null ? max_jitter.hashCode() : 0);
                result = result * 37 + (synchronization_source != null ? synchronization_source.hashCode() : 0);
                result = result * 37 + (pkt_mask != null ? pkt_mask.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<ReceiverStats> {

            public Integer pkt_index;

            public Integer byte_count;

            public Integer num_cumulative;

            public Integer num_cumulative_drop;

            public Integer num_cumulative_discarded_old;

            public Integer num_cumulative_dropped_overflow;

            public Integer jitter;

            public Integer max_jitter;

            public Integer synchronization_source;

            public ByteString pkt_mask;

            public Builder() {
            }

            /**
             * Copies every field of an existing message; a null message yields an empty builder.
             */
            public Builder(ReceiverStats message) {
                super(message);
                if (message == null) return;
                this.pkt_index = message.pkt_index;
                this.byte_count = message.byte_count;
                this.num_cumulative = message.num_cumulative;
                this.num_cumulative_drop = message.num_cumulative_drop;
                this.num_cumulative_discarded_old = message.num_cumulative_discarded_old;
                this.num_cumulative_dropped_overflow = message.num_cumulative_dropped_overflow;
                this.jitter = message.jitter;
                this.max_jitter = message.max_jitter;
                this.synchronization_source = message.synchronization_source;
                this.pkt_mask = message.pkt_mask;
            }

            public Builder pkt_index(Integer pkt_index) {
                this.pkt_index = pkt_index;
                return this;
            }

            public Builder byte_count(Integer byte_count) {
                this.byte_count = byte_count;
                return this;
            }

            public Builder num_cumulative(Integer num_cumulative) {
                this.num_cumulative = num_cumulative;
                return this;
            }

            public Builder num_cumulative_drop(Integer num_cumulative_drop) {
                this.num_cumulative_drop = num_cumulative_drop;
                return this;
            }

            public Builder num_cumulative_discarded_old(Integer num_cumulative_discarded_old) {
                this.num_cumulative_discarded_old = num_cumulative_discarded_old;
                return this;
            }

            public Builder num_cumulative_dropped_overflow(Integer num_cumulative_dropped_overflow) {
                this.num_cumulative_dropped_overflow = num_cumulative_dropped_overflow;
                return this;
            }

            public Builder jitter(Integer jitter) {
                this.jitter = jitter;
                return this;
            }

            public Builder max_jitter(Integer max_jitter) {
                this.max_jitter = max_jitter;
                return this;
            }

            public Builder synchronization_source(Integer synchronization_source) {
                this.synchronization_source = synchronization_source;
                return this;
            }

            public Builder pkt_mask(ByteString pkt_mask) {
                this.pkt_mask = pkt_mask;
                return this;
            }

            @Override
            public ReceiverStats build() {
                // No checkRequiredFields call, since ReceiverStats declares no REQUIRED field.
                return new ReceiverStats(this);
            }
        }
    }

    /**
     * Sender-side counters plus packet timestamps, the only repeated field in these messages.
     */
    public static final class SenderStats extends Message {

        public static final Integer DEFAULT_PKT_INDEX = 0;

        public static final Integer DEFAULT_BYTE_COUNT = 0;

        public static final Integer DEFAULT_NUM_CUMULATIVE = 0;

        /**
         * Not applied by the constructor, which stores whatever immutableCopyOf returns for the
         * list it is given.
         */
        public static final List<Integer> DEFAULT_PKT_TIMESTAMPS = Collections.emptyList();

        @ProtoField(tag = 1, type = Message.Datatype.INT32)
        public final Integer pkt_index;

        @ProtoField(tag = 2, type = Message.Datatype.INT32)
        public final Integer byte_count;

        @ProtoField(tag = 3, type = Message.Datatype.INT32)
        public final Integer num_cumulative;

        @ProtoField(tag = 4, type = Message.Datatype.INT32, label = Message.Label.REPEATED)
        public final List<Integer> pkt_timestamps;

        public SenderStats(Integer pkt_index, Integer byte_count, Integer num_cumulative, List<Integer> pkt_timestamps) {
            this.pkt_index = pkt_index;
            this.byte_count = byte_count;
            this.num_cumulative = num_cumulative;
            // Goes through Wire's immutableCopyOf instead of keeping the caller's reference, so
            // later edits to the argument list do not reach the message.
            this.pkt_timestamps = immutableCopyOf(pkt_timestamps);
        }

        private SenderStats(Builder builder) {
            this(builder.pkt_index, builder.byte_count, builder.num_cumulative, builder.pkt_timestamps);
            setBuilder(builder);
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof SenderStats)) return false;
            SenderStats o = (SenderStats) other;
            // List.equals makes two messages match only when their timestamps are equal element by
            // element, in the same order.
            return equals(pkt_index, o.pkt_index)
                    && equals(byte_count, o.byte_count)
                    && equals(num_cumulative, o.num_cumulative)
                    && equals(pkt_timestamps, o.pkt_timestamps);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = pkt_index != null ? pkt_index.hashCode() : 0;
                result = result * 37 + (byte_count != null ? byte_count.hashCode() : 0);
                result = result * 37 + (num_cumulative != null ? num_cumulative.hashCode() : 0);
                // A null list adds 1 rather than 0, and an empty List also hashes to 1, so null
                // and empty timestamp lists produce the same hash.
                result = result * 37 + (pkt_timestamps != null ? pkt_timestamps.hashCode() : 1);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<SenderStats> {

            public Integer pkt_index;

            public Integer byte_count;

            public Integer num_cumulative;

            public List<Integer> pkt_timestamps;

            public Builder() {
            }

            public Builder(SenderStats message) {
                super(message);
                if (message == null) return;
                this.pkt_index = message.pkt_index;
                this.byte_count = message.byte_count;
                this.num_cumulative = message.num_cumulative;
                // copyOf gives the builder its own list, so editing it does not touch the source
                // message's list.
                this.pkt_timestamps = copyOf(message.pkt_timestamps);
            }

            public Builder pkt_index(Integer pkt_index) {
                this.pkt_index = pkt_index;
                return this;
            }

            public Builder byte_count(Integer byte_count) {
                this.byte_count = byte_count;
                return this;
            }

            public Builder num_cumulative(Integer num_cumulative) {
                this.num_cumulative = num_cumulative;
                return this;
            }

            public Builder pkt_timestamps(List<Integer> pkt_timestamps) {
                // checkForNulls rejects a list holding a null element; assigning the public field
                // directly skips that check.
                this.pkt_timestamps = checkForNulls(pkt_timestamps);
                return this;
            }

            @Override
            public SenderStats build() {
                return new SenderStats(this);
            }
        }
    }
}
