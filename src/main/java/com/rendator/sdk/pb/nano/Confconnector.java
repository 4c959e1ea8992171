/*
 * Defines the nano protocol buffer messages for driving a conference connector and reporting back
 * from it. ConferenceConnectorApi wraps request messages and ConferenceConnectorEvents wraps event
 * notifications. Both nest payload and settings messages declared further down, and int constants
 * stand in for enum values. Each message resets to defaults in clear(), measures its encoded
 * length in computeSerializedSize(), emits the same fields in the same order through writeTo(),
 * and rebuilds itself in mergeFrom() by looping over tags until tag 0. Messages refer to
 * connectors, conferences and sessions by int32 handles rather than by nested objects. Parsing
 * keeps only enum values listed among the constants.
 */
package com.rendator.sdk.pb.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Acts only as a namespace. Member classes of an interface are implicitly public and static, and
 * its int fields are implicitly public static final, so callers write
 * Confconnector.ConferenceConnectorApi or Confconnector.CloudConferenceRole_Host without any
 * instance.
 */
public interface Confconnector {

    /* Events */

    public static final class ConferenceConnectorEvents extends MessageNano {
        /**
         * Envelope for event notifications: phoneHandle at field 1 and five optional nested event
         * messages at fields 2 to 6. Nothing here limits it to one nested event, since writeTo
         * emits every non-null one and mergeFrom fills whichever tags appear. This static holds
         * the single zero-length array that emptyArray() returns. It is volatile so a reference
         * published by one thread is seen fully by others.
         */
        private static volatile ConferenceConnectorEvents[] _emptyArray;

        /**
         * Hands out one shared zero-length array. A zero-length array has no slots to change, so
         * every caller can hold the same instance instead of allocating its own. The first check
         * runs without locking, so after initialization each call costs only a volatile read.
         */
        public static ConferenceConnectorEvents[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                // Locks on the library-wide InternalNano.LAZY_INIT_LOCK rather than on this class,
                // so every message type's lazy setup goes through the one monitor.
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    // Checked again under the lock because another thread may have assigned the
                    // array between the unlocked check and entering the monitor. Without this
                    // check, two racing threads could each create and publish their own instance.
                    if (_emptyArray == null) {
                        _emptyArray = new ConferenceConnectorEvents[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1, an int32 that writeTo emits on every call, even when it is 0. After parsing, a
         * missing field 1 and an explicit 0 both leave this at 0.
         */
        public int phoneHandle;
        /**
         * Each nested event below is null when absent. writeTo, computeSerializedSize and
         * mergeFrom all test for null, so a null field costs no bytes on the wire.
         */
        public OnServiceConnectionStatusChanged onServiceConnectionStatusChanged;
        public OnConferenceCreated onConferenceCreated;
        public OnConferenceListUpdated onConferenceListUpdated;
        public OnConferenceParticipantListUpdated onConferenceParticipantListUpdated;
        public OnConferenceSessionStatusChanged onConferenceSessionStatusChanged;

        /**
         * Routes through clear() so the field defaults and the reset of cachedSize are defined in
         * one place, for construction and for reuse alike.
         */
        public ConferenceConnectorEvents() {
            clear();
        }

        /**
         * Returns this so an instance can be reused as msg.clear().mergeFrom(input). Nested event
         * objects are dropped, not cleared, so other code still holding them keeps their contents.
         */
        public ConferenceConnectorEvents clear() {
            phoneHandle = 0;
            onServiceConnectionStatusChanged = null;
            onConferenceCreated = null;
            onConferenceListUpdated = null;
            onConferenceParticipantListUpdated = null;
            onConferenceSessionStatusChanged = null;
            // -1 marks the cached serialized size as unknown, so the next size request recomputes
            // it instead of returning a length measured before the reset.
            cachedSize = -1;
            return this;
        }

        /**
         * Emits fields in ascending field-number order and must stay in step with
         * computeSerializedSize(). When this message is nested, the enclosing writeMessage writes
         * a length prefix taken from the size measured for it. If a field changes between
         * measuring and writing, the prefix and the body disagree.
         */
        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Written unconditionally as tag byte 0x08 (field 1 shifted left three bits, wire type
            // 0) followed by the varint, so phoneHandle 5 encodes as the two bytes 08 05.
            output.writeInt32(1, this.phoneHandle);
            // A null nested event is left out entirely. When it is present, writeMessage adds tag
            // 18 for field 2, then the varint length, then the nested body.
            if (this.onServiceConnectionStatusChanged != null) {
                output.writeMessage(2, this.onServiceConnectionStatusChanged);
            }
            if (this.onConferenceCreated != null) {
                output.writeMessage(3, this.onConferenceCreated);
            }
            if (this.onConferenceListUpdated != null) {
                output.writeMessage(4, this.onConferenceListUpdated);
            }
            if (this.onConferenceParticipantListUpdated != null) {
                output.writeMessage(5, this.onConferenceParticipantListUpdated);
            }
            if (this.onConferenceSessionStatusChanged != null) {
                output.writeMessage(6, this.onConferenceSessionStatusChanged);
            }
            // Lets the base class append its own output after the declared fields.
            // computeSerializedSize starts from the base size so the two stay matched.
            super.writeTo(output);
        }

        /**
         * Adds up tag, length and value bytes for exactly the fields writeTo emits. Example:
         * phoneHandle 5 with only onConferenceCreated set, whose body is 2 bytes, gives 2 bytes
         * for field 1 plus 1 tag, 1 length and 2 body bytes for field 3. The total is 6 plus
         * whatever the base contributes.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // An int32 costs its tag byte plus 1 to 5 varint bytes when non-negative. A negative
            // value is sign-extended to 64 bits and takes 10 bytes, so phoneHandle -1 adds 11.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.phoneHandle);
            if (this.onServiceConnectionStatusChanged != null) {
                // computeMessageSize counts the tag, the varint length of the nested body, and the
                // body itself. Measuring the body is also what records the nested message's own
                // cached size.
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(2, this.onServiceConnectionStatusChanged);
            }
            if (this.onConferenceCreated != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(3, this.onConferenceCreated);
            }
            if (this.onConferenceListUpdated != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(4, this.onConferenceListUpdated);
            }
            if (this.onConferenceParticipantListUpdated != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(5, this.onConferenceParticipantListUpdated);
            }
            if (this.onConferenceSessionStatusChanged != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(6, this.onConferenceSessionStatusChanged);
            }
            return size;
        }

        /**
         * Reads tags until the input reports 0 and dispatches each one on field number times 8
         * plus wire type. Merging into an instance that already holds data overwrites scalar
         * fields with the last value seen. It merges into existing nested messages rather than
         * replacing them.
         */
        @Override
        public ConferenceConnectorEvents mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // Tag 0 means the buffer is exhausted, or the length limit that readMessage
                    // pushes for a nested message has been reached, so this is the normal exit.
                    case 0:
                        return this;
                    // Field 1 read as a varint. If the tag occurs more than once, the last value
                    // read wins.
                    case 8: {
                        this.phoneHandle = input.readInt32();
                        break;
                    }
                    // Field 2 with wire type 2 (length-delimited). An existing instance is reused,
                    // so two occurrences of this field are merged into one object, field by field.
                    case 18: {
                        if (this.onServiceConnectionStatusChanged == null) {
                            this.onServiceConnectionStatusChanged = new OnServiceConnectionStatusChanged();
                        }
                        input.readMessage(this.onServiceConnectionStatusChanged);
                        break;
                    }
                    // Tag 26 is field 3 length-delimited, 34 is field 4, 42 is field 5 and 50 is
                    // field 6. Each follows the same allocate-once-then-merge pattern as field 2.
                    case 26: {
                        if (this.onConferenceCreated == null) {
                            this.onConferenceCreated = new OnConferenceCreated();
                        }
                        input.readMessage(this.onConferenceCreated);
                        break;
                    }
                    case 34: {
                        if (this.onConferenceListUpdated == null) {
                            this.onConferenceListUpdated = new OnConferenceListUpdated();
                        }
                        input.readMessage(this.onConferenceListUpdated);
                        break;
                    }
                    case 42: {
                        if (this.onConferenceParticipantListUpdated == null) {
                            this.onConferenceParticipantListUpdated = new OnConferenceParticipantListUpdated();
                        }
                        input.readMessage(this.onConferenceParticipantListUpdated);
                        break;
                    }
                    case 50: {
                        if (this.onConferenceSessionStatusChanged == null) {
                            this.onConferenceSessionStatusChanged = new OnConferenceSessionStatusChanged();
                        }
                        input.readMessage(this.onConferenceSessionStatusChanged);
                        break;
                    }
                    // Tags for fields this message does not declare are skipped, and so are tags
                    // for known fields with an unexpected wire type. An example of the second is
                    // tag 10, which is field 1 as length-delimited. Input carrying extra fields
                    // therefore still parses.
                    default: {
                        // parseUnknownField returns false for an end-group tag. That ends this
                        // message's parse and keeps the fields read so far.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a fresh instance through MessageNano.mergeFrom.
         * Malformed input surfaces as InvalidProtocolBufferNanoException.
         */
        public static ConferenceConnectorEvents parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new ConferenceConnectorEvents(), data);
        }

        /**
         * Reads from an already positioned coded input until it yields tag 0, so any length limit
         * is the caller's to set. Input errors propagate as IOException.
         */
        public static ConferenceConnectorEvents parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new ConferenceConnectorEvents().mergeFrom(input);
        }

        /**
         * Pairs a conference connector handle with a CloudConferenceServiceConnectionStatusEvent.
         * It travels as field 2 of ConferenceConnectorEvents, under tag 18 there. Its own field
         * numbers restart at 1 because protobuf numbering is per message.
         */
        public static final class OnServiceConnectionStatusChanged extends MessageNano {
            private static volatile OnServiceConnectionStatusChanged[] _emptyArray;

            /**
             * Uses the same lazy shared-instance scheme as the envelope's emptyArray(). It has its
             * own static field, so each message type gets an array of its own element type.
             */
            public static OnServiceConnectionStatusChanged[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new OnServiceConnectionStatusChanged[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1, emitted on every write. It is an int32 handle, separate from the
             * phoneHandle carried by the enclosing envelope.
             */
            public int conferenceConnectorHandle;
            /**
             * Field 2. It stays null until assigned or parsed, and mergeFrom allocates it the
             * first time tag 18 appears.
             */
            public CloudConferenceServiceConnectionStatusEvent serviceConnectionStatusEvent;

            public OnServiceConnectionStatusChanged() {
                clear();
            }

            /**
             * Resets the handle to 0 and drops the event reference. cachedSize returns to -1 so a
             * length measured before the reset is not reused.
             */
            public OnServiceConnectionStatusChanged clear() {
                conferenceConnectorHandle = 0;
                serviceConnectionStatusEvent = null;
                cachedSize = -1;
                return this;
            }

            /**
             * Writes the handle first and then the event when non-null. Handle 3 with no event
             * encodes as 08 03.
             */
            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                output.writeInt32(1, this.conferenceConnectorHandle);
                if (this.serviceConnectionStatusEvent != null) {
                    output.writeMessage(2, this.serviceConnectionStatusEvent);
                }
                super.writeTo(output);
            }

            /**
             * Example: handle 3 with an event whose body is 10 bytes gives 2 + (1 + 1 + 10) = 14
             * bytes, before anything the base adds.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                if (this.serviceConnectionStatusEvent != null) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeMessageSize(2, this.serviceConnectionStatusEvent);
                }
                return size;
            }

            /**
             * Uses the same tag loop as the envelope. Tag 8 is the handle, tag 18 is the nested
             * status event, and anything else goes to parseUnknownField.
             */
            @Override
            public OnServiceConnectionStatusChanged mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        case 18: {
                            // Allocated lazily, so a message without field 2 keeps null, which
                            // writeTo then treats as absent.
                            if (this.serviceConnectionStatusEvent == null) {
                                this.serviceConnectionStatusEvent = new CloudConferenceServiceConnectionStatusEvent();
                            }
                            input.readMessage(this.serviceConnectionStatusEvent);
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Builds a fresh instance from a whole byte array. This is for bytes taken out of the
             * envelope's field 2 by other means, since the envelope's own mergeFrom reads the
             * nested message in place.
             */
            public static OnServiceConnectionStatusChanged parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new OnServiceConnectionStatusChanged(), data);
            }

            public static OnServiceConnectionStatusChanged parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new OnServiceConnectionStatusChanged().mergeFrom(input);
            }
        }

        /**
         * Carries a CloudConferenceCreatedEvent together with the connector handle it applies to.
         * It is field 3 of ConferenceConnectorEvents, written there under tag 26.
         */
        public static final class OnConferenceCreated extends MessageNano {
            private static volatile OnConferenceCreated[] _emptyArray;

            public static OnConferenceCreated[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new OnConferenceCreated[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32. mergeFrom keeps the last occurrence, and clear() returns it to 0.
             */
            public int conferenceConnectorHandle;
            /**
             * Field 2 holds the nested creation event, which itself holds the new conference's
             * int32 handle. Null means it was not sent.
             */
            public CloudConferenceCreatedEvent conferenceCreatedEvent;

            public OnConferenceCreated() {
                clear();
            }

            /**
             * Drops the nested event rather than clearing it. An event object handed out earlier
             * keeps its handle value.
             */
            public OnConferenceCreated clear() {
                conferenceConnectorHandle = 0;
                conferenceCreatedEvent = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Has no default-value check on the handle, so handle 0 still costs the two bytes
                // 08 00.
                output.writeInt32(1, this.conferenceConnectorHandle);
                if (this.conferenceCreatedEvent != null) {
                    output.writeMessage(2, this.conferenceCreatedEvent);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // With a nested event whose handle is 7, the nested body is 2 bytes (08 07). The
                // message is therefore 2 for field 1 plus 1 + 1 + 2 for field 2, making 6 in
                // total.
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                if (this.conferenceCreatedEvent != null) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeMessageSize(2, this.conferenceCreatedEvent);
                }
                return size;
            }

            /**
             * Follows the same tag 0 / 8 / 18 dispatch as the other connector-scoped event
             * wrappers. Only the nested type differs.
             */
            @Override
            public OnConferenceCreated mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        case 18: {
                            // Reusing an existing object merges a second field-2 occurrence into
                            // the first instead of discarding it.
                            if (this.conferenceCreatedEvent == null) {
                                this.conferenceCreatedEvent = new CloudConferenceCreatedEvent();
                            }
                            input.readMessage(this.conferenceCreatedEvent);
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static OnConferenceCreated parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new OnConferenceCreated(), data);
            }

            public static OnConferenceCreated parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new OnConferenceCreated().mergeFrom(input);
            }
        }

        /**
         * Carries a CloudConferenceListUpdatedEvent for one connector handle. It is field 4 of
         * ConferenceConnectorEvents, tag 34 there. The nested event holds a repeated list, so this
         * wrapper's size grows with the number of conferences.
         */
        public static final class OnConferenceListUpdated extends MessageNano {
            private static volatile OnConferenceListUpdated[] _emptyArray;

            public static OnConferenceListUpdated[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new OnConferenceListUpdated[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1, the connector handle, written on every call.
             */
            public int conferenceConnectorHandle;
            /**
             * Field 2, the nested list event. Null leaves the whole list off the wire, which is
             * distinct from a present event whose list has no elements.
             */
            public CloudConferenceListUpdatedEvent conferenceListUpdatedEvent;

            public OnConferenceListUpdated() {
                clear();
            }

            public OnConferenceListUpdated clear() {
                conferenceConnectorHandle = 0;
                conferenceListUpdatedEvent = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Handle first, list event second. Field order on the wire matches the order
                // computeSerializedSize counts in.
                output.writeInt32(1, this.conferenceConnectorHandle);
                if (this.conferenceListUpdatedEvent != null) {
                    output.writeMessage(2, this.conferenceListUpdatedEvent);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // The nested size includes every non-null CloudConferenceInfo in the list. Each
                // list element that changes after this measurement breaks the length prefix
                // written for it.
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                if (this.conferenceListUpdatedEvent != null) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeMessageSize(2, this.conferenceListUpdatedEvent);
                }
                return size;
            }

            /**
             * Tag 18 merges into an existing list event. That event's mergeFrom appends to its
             * conferenceList, so two occurrences of field 2 concatenate their lists.
             */
            @Override
            public OnConferenceListUpdated mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        case 18: {
                            // The first occurrence allocates the list event. Its constructor sets
                            // conferenceList to the shared empty array, so the later append starts
                            // from length 0.
                            if (this.conferenceListUpdatedEvent == null) {
                                this.conferenceListUpdatedEvent = new CloudConferenceListUpdatedEvent();
                            }
                            input.readMessage(this.conferenceListUpdatedEvent);
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static OnConferenceListUpdated parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new OnConferenceListUpdated(), data);
            }

            public static OnConferenceListUpdated parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new OnConferenceListUpdated().mergeFrom(input);
            }
        }

        /**
         * Carries a CloudConferenceParticipantListUpdatedEvent for one connector handle. It is
         * field 5 of ConferenceConnectorEvents, tag 42 there.
         */
        public static final class OnConferenceParticipantListUpdated extends MessageNano {
            private static volatile OnConferenceParticipantListUpdated[] _emptyArray;

            public static OnConferenceParticipantListUpdated[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new OnConferenceParticipantListUpdated[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1, the connector handle. It is always emitted, as in the other wrappers.
             */
            public int conferenceConnectorHandle;
            /**
             * Field 2, the participant list event with its four repeated lists. Null means none of
             * them is sent.
             */
            public CloudConferenceParticipantListUpdatedEvent conferenceParticipantListUpdatedEvent;

            public OnConferenceParticipantListUpdated() {
                clear();
            }

            public OnConferenceParticipantListUpdated clear() {
                conferenceConnectorHandle = 0;
                conferenceParticipantListUpdatedEvent = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Writes the handle unconditionally and the nested event only when present.
                output.writeInt32(1, this.conferenceConnectorHandle);
                if (this.conferenceParticipantListUpdatedEvent != null) {
                    output.writeMessage(2, this.conferenceParticipantListUpdatedEvent);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // Example: handle 1 plus a participant event with a 20-byte body gives 2 + (1 + 1
                // + 20) = 24 bytes.
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                if (this.conferenceParticipantListUpdatedEvent != null) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeMessageSize(2, this.conferenceParticipantListUpdatedEvent);
                }
                return size;
            }

            /**
             * Merges repeated occurrences of field 2 into one event. The nested mergeFrom appends
             * to each of its four arrays.
             */
            @Override
            public OnConferenceParticipantListUpdated mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        case 18: {
                            // Created on first sight of tag 18, so a message parsed without field
                            // 2 keeps null.
                            if (this.conferenceParticipantListUpdatedEvent == null) {
                                this.conferenceParticipantListUpdatedEvent = new CloudConferenceParticipantListUpdatedEvent();
                            }
                            input.readMessage(this.conferenceParticipantListUpdatedEvent);
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static OnConferenceParticipantListUpdated parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new OnConferenceParticipantListUpdated(), data);
            }

            public static OnConferenceParticipantListUpdated parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new OnConferenceParticipantListUpdated().mergeFrom(input);
            }
        }

        /**
         * Carries a CloudConferenceSessionStatusChangedEvent for one connector handle. It is field
         * 6 of ConferenceConnectorEvents, tag 50 there, the highest field in that envelope.
         */
        public static final class OnConferenceSessionStatusChanged extends MessageNano {
            private static volatile OnConferenceSessionStatusChanged[] _emptyArray;

            public static OnConferenceSessionStatusChanged[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new OnConferenceSessionStatusChanged[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32. Like every connector-scoped wrapper here, it shares tag 8 with the
             * others, so the wrapper's type is known only from the envelope field it arrived in.
             */
            public int conferenceConnectorHandle;
            /**
             * Field 2, the session status event with its three optional media descriptions.
             */
            public CloudConferenceSessionStatusChangedEvent conferenceSessionStatusChangedEvent;

            public OnConferenceSessionStatusChanged() {
                clear();
            }

            public OnConferenceSessionStatusChanged clear() {
                conferenceConnectorHandle = 0;
                conferenceSessionStatusChangedEvent = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Writes the handle then the optional nested status event. Handle 2 with no event
                // encodes as 08 02.
                output.writeInt32(1, this.conferenceConnectorHandle);
                if (this.conferenceSessionStatusChangedEvent != null) {
                    output.writeMessage(2, this.conferenceSessionStatusChangedEvent);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // The nested size covers the status int plus each media description that is
                // non-null.
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                if (this.conferenceSessionStatusChangedEvent != null) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeMessageSize(2, this.conferenceSessionStatusChangedEvent);
                }
                return size;
            }

            /**
             * On tag 18 an existing status event is merged into. Its own mergeFrom keeps the
             * previous sessionStatus when an incoming value is not one of the listed constants.
             */
            @Override
            public OnConferenceSessionStatusChanged mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        case 18: {
                            // Allocated only when field 2 appears, so writeTo's null check
                            // continues to mean "not sent".
                            if (this.conferenceSessionStatusChangedEvent == null) {
                                this.conferenceSessionStatusChangedEvent = new CloudConferenceSessionStatusChangedEvent();
                            }
                            input.readMessage(this.conferenceSessionStatusChangedEvent);
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static OnConferenceSessionStatusChanged parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new OnConferenceSessionStatusChanged(), data);
            }

            public static OnConferenceSessionStatusChanged parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new OnConferenceSessionStatusChanged().mergeFrom(input);
            }
        }
    }

    /* API (methods) */

    public static final class ConferenceConnectorApi extends MessageNano {
        /**
         * Request envelope with fifteen optional request messages at fields 2 to 16 and no field
         * 1. It has no scalar fields, so with every request null its own encoding is only what the
         * base adds. The static below is the zero-length instance shared through emptyArray().
         */
        private static volatile ConferenceConnectorApi[] _emptyArray;

        /**
         * Lazily creates and shares this type's zero-length array, with the same double-checked
         * locking as the event envelope.
         */
        public static ConferenceConnectorApi[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new ConferenceConnectorApi[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 2, tag 18. The request type has no fields of its own, so setting it to any
         * instance marks it present.
         */
        public CreateConferenceConnector createConferenceConnector;
        /**
         * Field 3, tag 26: settings addressed to a connector handle.
         */
        public SetConnectionSettings setConnectionSettings;
        public ConnectToConferenceService connectToConferenceService;
        public DisconnectFromConferenceService disconnectFromConferenceService;
        /**
         * Fields 4 to 7 carry only a connector handle each. They are told apart solely by the
         * field number they occupy here.
         */
        public QueryConferenceList queryConferenceList;
        public CreateNewConference createNewConference;
        /**
         * Field 8 addresses a cloud conference handle rather than a connector handle. Field 9 and
         * field 10 do the same.
         */
        public SetConferenceSettings setConferenceSettings;
        public QueryParticipantList queryParticipantList;
        public CreateConferenceSession createConferenceSession;
        /**
         * Fields 11 to 15 address a cloud conference session handle.
         */
        public SetSessionSettings setSessionSettings;
        public SetSessionMediaSettings setSessionMediaSettings;
        public StartSession startSession;
        public EndSession endSession;
        public UpdateSessionMedia updateSessionMedia;
        /**
         * Field 16. Its tag 130 no longer fits in one byte, so it encodes as the two-byte varint
         * 82 01.
         */
        public DestroyConferenceConnector destroyConferenceConnector;

        public ConferenceConnectorApi() {
            clear();
        }

        /**
         * Drops all fifteen request references. Request objects held elsewhere are left untouched.
         */
        public ConferenceConnectorApi clear() {
            createConferenceConnector = null;
            setConnectionSettings = null;
            connectToConferenceService = null;
            disconnectFromConferenceService = null;
            queryConferenceList = null;
            createNewConference = null;
            setConferenceSettings = null;
            queryParticipantList = null;
            createConferenceSession = null;
            setSessionSettings = null;
            setSessionMediaSettings = null;
            startSession = null;
            endSession = null;
            updateSessionMedia = null;
            destroyConferenceConnector = null;
            cachedSize = -1;
            return this;
        }

        /**
         * Emits each non-null request in field order 2 to 16. Several may be present in one
         * envelope, and nothing here selects just one.
         */
        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Checked against null because writeMessage needs an instance to measure and write.
            if (this.createConferenceConnector != null) {
                output.writeMessage(2, this.createConferenceConnector);
            }
            if (this.setConnectionSettings != null) {
                output.writeMessage(3, this.setConnectionSettings);
            }
            if (this.connectToConferenceService != null) {
                output.writeMessage(4, this.connectToConferenceService);
            }
            if (this.disconnectFromConferenceService != null) {
                output.writeMessage(5, this.disconnectFromConferenceService);
            }
            if (this.queryConferenceList != null) {
                output.writeMessage(6, this.queryConferenceList);
            }
            if (this.createNewConference != null) {
                output.writeMessage(7, this.createNewConference);
            }
            if (this.setConferenceSettings != null) {
                output.writeMessage(8, this.setConferenceSettings);
            }
            if (this.queryParticipantList != null) {
                output.writeMessage(9, this.queryParticipantList);
            }
            if (this.createConferenceSession != null) {
                output.writeMessage(10, this.createConferenceSession);
            }
            if (this.setSessionSettings != null) {
                output.writeMessage(11, this.setSessionSettings);
            }
            if (this.setSessionMediaSettings != null) {
                output.writeMessage(12, this.setSessionMediaSettings);
            }
            if (this.startSession != null) {
                output.writeMessage(13, this.startSession);
            }
            if (this.endSession != null) {
                output.writeMessage(14, this.endSession);
            }
            if (this.updateSessionMedia != null) {
                output.writeMessage(15, this.updateSessionMedia);
            }
            if (this.destroyConferenceConnector != null) {
                // Field 16's tag is 16 << 3 | 2 = 130, written as the varint 82 01.
                output.writeMessage(16, this.destroyConferenceConnector);
            }
            super.writeTo(output);
        }

        /**
         * Example: only connectToConferenceService set with handle 4 gives a 2-byte body (08 04),
         * so the envelope is 1 tag + 1 length + 2 = 4 bytes.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.createConferenceConnector != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(2, this.createConferenceConnector);
            }
            if (this.setConnectionSettings != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(3, this.setConnectionSettings);
            }
            if (this.connectToConferenceService != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(4, this.connectToConferenceService);
            }
            if (this.disconnectFromConferenceService != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(5, this.disconnectFromConferenceService);
            }
            if (this.queryConferenceList != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(6, this.queryConferenceList);
            }
            if (this.createNewConference != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(7, this.createNewConference);
            }
            if (this.setConferenceSettings != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(8, this.setConferenceSettings);
            }
            if (this.queryParticipantList != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(9, this.queryParticipantList);
            }
            if (this.createConferenceSession != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(10, this.createConferenceSession);
            }
            if (this.setSessionSettings != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(11, this.setSessionSettings);
            }
            if (this.setSessionMediaSettings != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(12, this.setSessionMediaSettings);
            }
            if (this.startSession != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(13, this.startSession);
            }
            if (this.endSession != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(14, this.endSession);
            }
            if (this.updateSessionMedia != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(15, this.updateSessionMedia);
            }
            if (this.destroyConferenceConnector != null) {
                // computeMessageSize for field 16 counts 2 tag bytes. A destroy request with
                // handle 4 therefore makes a 5-byte envelope, against 4 for the same handle at
                // field 4.
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(16, this.destroyConferenceConnector);
            }
            return size;
        }

        /**
         * Dispatches on tags 18 to 130 in steps of 8. Each value is field number times 8 plus wire
         * type 2.
         */
        @Override
        public ConferenceConnectorApi mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // Also reached when readMessage's pushed limit ends the envelope while it is
                    // nested elsewhere.
                    case 0:
                        return this;
                    // Reuses an existing request object, so a repeated field-2 occurrence merges
                    // into it.
                    case 18: {
                        if (this.createConferenceConnector == null) {
                            this.createConferenceConnector = new CreateConferenceConnector();
                        }
                        input.readMessage(this.createConferenceConnector);
                        break;
                    }
                    case 26: {
                        if (this.setConnectionSettings == null) {
                            this.setConnectionSettings = new SetConnectionSettings();
                        }
                        input.readMessage(this.setConnectionSettings);
                        break;
                    }
                    case 34: {
                        if (this.connectToConferenceService == null) {
                            this.connectToConferenceService = new ConnectToConferenceService();
                        }
                        input.readMessage(this.connectToConferenceService);
                        break;
                    }
                    case 42: {
                        if (this.disconnectFromConferenceService == null) {
                            this.disconnectFromConferenceService = new DisconnectFromConferenceService();
                        }
                        input.readMessage(this.disconnectFromConferenceService);
                        break;
                    }
                    case 50: {
                        if (this.queryConferenceList == null) {
                            this.queryConferenceList = new QueryConferenceList();
                        }
                        input.readMessage(this.queryConferenceList);
                        break;
                    }
                    case 58: {
                        if (this.createNewConference == null) {
                            this.createNewConference = new CreateNewConference();
                        }
                        input.readMessage(this.createNewConference);
                        break;
                    }
                    case 66: {
                        if (this.setConferenceSettings == null) {
                            this.setConferenceSettings = new SetConferenceSettings();
                        }
                        input.readMessage(this.setConferenceSettings);
                        break;
                    }
                    case 74: {
                        if (this.queryParticipantList == null) {
                            this.queryParticipantList = new QueryParticipantList();
                        }
                        input.readMessage(this.queryParticipantList);
                        break;
                    }
                    case 82: {
                        if (this.createConferenceSession == null) {
                            this.createConferenceSession = new CreateConferenceSession();
                        }
                        input.readMessage(this.createConferenceSession);
                        break;
                    }
                    case 90: {
                        if (this.setSessionSettings == null) {
                            this.setSessionSettings = new SetSessionSettings();
                        }
                        input.readMessage(this.setSessionSettings);
                        break;
                    }
                    case 98: {
                        if (this.setSessionMediaSettings == null) {
                            this.setSessionMediaSettings = new SetSessionMediaSettings();
                        }
                        input.readMessage(this.setSessionMediaSettings);
                        break;
                    }
                    case 106: {
                        if (this.startSession == null) {
                            this.startSession = new StartSession();
                        }
                        input.readMessage(this.startSession);
                        break;
                    }
                    case 114: {
                        if (this.endSession == null) {
                            this.endSession = new EndSession();
                        }
                        input.readMessage(this.endSession);
                        break;
                    }
                    case 122: {
                        if (this.updateSessionMedia == null) {
                            this.updateSessionMedia = new UpdateSessionMedia();
                        }
                        input.readMessage(this.updateSessionMedia);
                        break;
                    }
                    // readTag returns the decoded varint, so the two bytes 82 01 come back as 130
                    // and match here.
                    case 130: {
                        if (this.destroyConferenceConnector == null) {
                            this.destroyConferenceConnector = new DestroyConferenceConnector();
                        }
                        input.readMessage(this.destroyConferenceConnector);
                        break;
                    }
                    // Tags 8 and 10, which are field 1 in any wire type, land here, since the
                    // envelope declares no field 1, and are skipped.
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Parses a whole serialized envelope. Absent requests stay null, so callers find the
         * requests that were sent by testing for non-null.
         */
        public static ConferenceConnectorApi parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new ConferenceConnectorApi(), data);
        }

        public static ConferenceConnectorApi parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new ConferenceConnectorApi().mergeFrom(input);
        }

        /**
         * Request with no fields of its own. Inside ConferenceConnectorApi its presence is carried
         * by the field-2 tag and a length prefix. It inherits writeTo and computeSerializedSize
         * from MessageNano instead of overriding them.
         */
        public static final class CreateConferenceConnector extends MessageNano {
            private static volatile CreateConferenceConnector[] _emptyArray;

            public static CreateConferenceConnector[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new CreateConferenceConnector[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public CreateConferenceConnector() {
                clear();
            }

            /**
             * Only resets the cached size, since there are no fields to reset.
             */
            public CreateConferenceConnector clear() {
                cachedSize = -1;
                return this;
            }

            /**
             * With no declared fields, every non-zero tag goes to parseUnknownField and is
             * skipped. The loop ends at tag 0 or when that call reports an end-group tag.
             */
            @Override
            public CreateConferenceConnector mergeFrom(CodedInputByteBufferNano input)
                    throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static CreateConferenceConnector parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new CreateConferenceConnector(), data);
            }

            public static CreateConferenceConnector parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new CreateConferenceConnector().mergeFrom(input);
            }
        }

        /**
         * Pairs a connector handle with a full ConferenceConnectorSettings message. It is field 3
         * of ConferenceConnectorApi.
         */
        public static final class SetConnectionSettings extends MessageNano {
            private static volatile SetConnectionSettings[] _emptyArray;

            public static SetConnectionSettings[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetConnectionSettings[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1, the connector handle. It is always written.
             */
            public int conferenceConnectorHandle;
            /**
             * Field 2. Null leaves the settings off the wire altogether.
             */
            public ConferenceConnectorSettings conferenceConnectorSettings;

            public SetConnectionSettings() {
                clear();
            }

            /**
             * Drops the settings reference rather than clearing the settings object.
             */
            public SetConnectionSettings clear() {
                conferenceConnectorHandle = 0;
                conferenceConnectorSettings = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // The handle goes first, then the settings when present. The settings body writes
                // all seven of its strings on every call.
                output.writeInt32(1, this.conferenceConnectorHandle);
                if (this.conferenceConnectorSettings != null) {
                    output.writeMessage(2, this.conferenceConnectorSettings);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // Example: handle 1 and settings with only username "ab" non-empty measure as 2
                // for field 1 plus the settings body length, its length prefix and tag 18.
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                if (this.conferenceConnectorSettings != null) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeMessageSize(2, this.conferenceConnectorSettings);
                }
                return size;
            }

            /**
             * Tag 18 merges into existing settings. Each string in them is replaced by the
             * incoming one, not appended to.
             */
            @Override
            public SetConnectionSettings mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        case 18: {
                            // Allocated the first time field 2 appears, so later occurrences merge
                            // into this same object.
                            if (this.conferenceConnectorSettings == null) {
                                this.conferenceConnectorSettings = new ConferenceConnectorSettings();
                            }
                            input.readMessage(this.conferenceConnectorSettings);
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static SetConnectionSettings parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new SetConnectionSettings(), data);
            }

            public static SetConnectionSettings parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new SetConnectionSettings().mergeFrom(input);
            }
        }

        /**
         * Request holding only a connector handle. It is field 4 of ConferenceConnectorApi. Its
         * bytes are identical to those of the other handle-only requests with the same value,
         * because all of them use field 1 at tag 8.
         */
        public static final class ConnectToConferenceService extends MessageNano {
            private static volatile ConnectToConferenceService[] _emptyArray;

            public static ConnectToConferenceService[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new ConnectToConferenceService[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32, always written.
             */
            public int conferenceConnectorHandle;

            public ConnectToConferenceService() {
                clear();
            }

            /**
             * Resets the handle to 0 and invalidates the cached size.
             */
            public ConnectToConferenceService clear() {
                conferenceConnectorHandle = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Handle 300 encodes as 08 AC 02. The varint stores the 7-bit groups low first,
                // and each byte except the last has its high bit set.
                output.writeInt32(1, this.conferenceConnectorHandle);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // One tag byte plus the varint: 1 + 2 = 3 bytes for handle 300, and 11 bytes for
                // any negative handle.
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                return size;
            }

            /**
             * Only tag 8 is read into a field. Everything else is skipped.
             */
            @Override
            public ConnectToConferenceService mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static ConnectToConferenceService parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new ConnectToConferenceService(), data);
            }

            public static ConnectToConferenceService parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new ConnectToConferenceService().mergeFrom(input);
            }
        }

        /**
         * Request holding only a connector handle. It is field 5 of ConferenceConnectorApi.
         */
        public static final class DisconnectFromConferenceService extends MessageNano {
            private static volatile DisconnectFromConferenceService[] _emptyArray;

            public static DisconnectFromConferenceService[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new DisconnectFromConferenceService[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32 connector handle, emitted even when 0.
             */
            public int conferenceConnectorHandle;

            public DisconnectFromConferenceService() {
                clear();
            }

            public DisconnectFromConferenceService clear() {
                conferenceConnectorHandle = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Handle 0 encodes as 08 00. The receiver sees field 1 present with value 0.
                output.writeInt32(1, this.conferenceConnectorHandle);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                return size;
            }

            @Override
            public DisconnectFromConferenceService mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // The last tag-8 value wins if several arrive.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static DisconnectFromConferenceService parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new DisconnectFromConferenceService(), data);
            }

            public static DisconnectFromConferenceService parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new DisconnectFromConferenceService().mergeFrom(input);
            }
        }

        /**
         * Request holding only a connector handle. It is field 6 of ConferenceConnectorApi.
         */
        public static final class QueryConferenceList extends MessageNano {
            private static volatile QueryConferenceList[] _emptyArray;

            public static QueryConferenceList[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new QueryConferenceList[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32 connector handle.
             */
            public int conferenceConnectorHandle;

            public QueryConferenceList() {
                clear();
            }

            public QueryConferenceList clear() {
                conferenceConnectorHandle = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Writes a single tag-8 varint. Handle 1 gives the two bytes 08 01.
                output.writeInt32(1, this.conferenceConnectorHandle);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                return size;
            }

            @Override
            public QueryConferenceList mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // Unknown tags are skipped, so input carrying additional fields still yields the
                // handle.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static QueryConferenceList parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new QueryConferenceList(), data);
            }

            public static QueryConferenceList parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new QueryConferenceList().mergeFrom(input);
            }
        }

        /**
         * Request holding only a connector handle. It is field 7 of ConferenceConnectorApi.
         * Nothing about the new conference travels in it, because conference settings go in
         * SetConferenceSettings.
         */
        public static final class CreateNewConference extends MessageNano {
            private static volatile CreateNewConference[] _emptyArray;

            public static CreateNewConference[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new CreateNewConference[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32 connector handle.
             */
            public int conferenceConnectorHandle;

            public CreateNewConference() {
                clear();
            }

            public CreateNewConference clear() {
                conferenceConnectorHandle = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Emits the handle under tag 8 on every call.
                output.writeInt32(1, this.conferenceConnectorHandle);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                return size;
            }

            @Override
            public CreateNewConference mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // Reads the handle from tag 8 and skips everything else.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static CreateNewConference parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new CreateNewConference(), data);
            }

            public static CreateNewConference parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new CreateNewConference().mergeFrom(input);
            }
        }

        /**
         * Pairs a cloud conference handle, not a connector handle, with CloudConferenceSettings.
         * It is field 8 of ConferenceConnectorApi.
         */
        public static final class SetConferenceSettings extends MessageNano {
            private static volatile SetConferenceSettings[] _emptyArray;

            public static SetConferenceSettings[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetConferenceSettings[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1, the cloud conference handle. It sits at the same tag 8 as the connector
             * handles in other requests.
             */
            public int cloudConferenceHandle;
            /**
             * Field 2, the conference settings. Null leaves them unsent.
             */
            public CloudConferenceSettings cloudConferenceSettings;

            public SetConferenceSettings() {
                clear();
            }

            public SetConferenceSettings clear() {
                cloudConferenceHandle = 0;
                cloudConferenceSettings = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Handle then settings. The settings always write their two strings and their
                // type.
                output.writeInt32(1, this.cloudConferenceHandle);
                if (this.cloudConferenceSettings != null) {
                    output.writeMessage(2, this.cloudConferenceSettings);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // Example: handle 2 and settings whose body is 9 bytes gives 2 + (1 + 1 + 9) = 13
                // bytes.
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.cloudConferenceHandle);
                if (this.cloudConferenceSettings != null) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeMessageSize(2, this.cloudConferenceSettings);
                }
                return size;
            }

            @Override
            public SetConferenceSettings mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.cloudConferenceHandle = input.readInt32();
                            break;
                        }
                        case 18: {
                            // Merged into an existing settings object. Its conferenceType keeps
                            // its prior value when the incoming type is not a listed constant.
                            if (this.cloudConferenceSettings == null) {
                                this.cloudConferenceSettings = new CloudConferenceSettings();
                            }
                            input.readMessage(this.cloudConferenceSettings);
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static SetConferenceSettings parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new SetConferenceSettings(), data);
            }

            public static SetConferenceSettings parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new SetConferenceSettings().mergeFrom(input);
            }
        }

        /**
         * Request holding only a cloud conference handle. It is field 9 of ConferenceConnectorApi.
         */
        public static final class QueryParticipantList extends MessageNano {
            private static volatile QueryParticipantList[] _emptyArray;

            public static QueryParticipantList[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new QueryParticipantList[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32 cloud conference handle.
             */
            public int cloudConferenceHandle;

            public QueryParticipantList() {
                clear();
            }

            public QueryParticipantList clear() {
                cloudConferenceHandle = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Writes the handle as tag 8 plus varint.
                output.writeInt32(1, this.cloudConferenceHandle);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.cloudConferenceHandle);
                return size;
            }

            @Override
            public QueryParticipantList mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // Keeps the last tag-8 value and skips other tags.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.cloudConferenceHandle = input.readInt32();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static QueryParticipantList parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new QueryParticipantList(), data);
            }

            public static QueryParticipantList parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new QueryParticipantList().mergeFrom(input);
            }
        }

        /**
         * Request holding only a cloud conference handle. It is field 10 of
         * ConferenceConnectorApi. Session options travel separately in SetSessionSettings and
         * SetSessionMediaSettings, keyed by a session handle.
         */
        public static final class CreateConferenceSession extends MessageNano {
            private static volatile CreateConferenceSession[] _emptyArray;

            public static CreateConferenceSession[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new CreateConferenceSession[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32 cloud conference handle.
             */
            public int cloudConferenceHandle;

            public CreateConferenceSession() {
                clear();
            }

            public CreateConferenceSession clear() {
                cloudConferenceHandle = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Handle 0 is still written, as 08 00.
                output.writeInt32(1, this.cloudConferenceHandle);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.cloudConferenceHandle);
                return size;
            }

            @Override
            public CreateConferenceSession mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // Reads tag 8 into the handle and skips the rest.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.cloudConferenceHandle = input.readInt32();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static CreateConferenceSession parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new CreateConferenceSession(), data);
            }

            public static CreateConferenceSession parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new CreateConferenceSession().mergeFrom(input);
            }
        }

        /**
         * Pairs a session handle with CloudConferenceSessionSettings, which holds the role. It is
         * field 11 of ConferenceConnectorApi.
         */
        public static final class SetSessionSettings extends MessageNano {
            private static volatile SetSessionSettings[] _emptyArray;

            public static SetSessionSettings[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetSessionSettings[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1, the session handle. This is the third handle kind in use, after connector
             * and conference handles.
             */
            public int cloudConferenceSessionHandle;
            /**
             * Field 2, the session settings. Null leaves them off the wire.
             */
            public CloudConferenceSessionSettings cloudConferenceSessionSettings;

            public SetSessionSettings() {
                clear();
            }

            public SetSessionSettings clear() {
                cloudConferenceSessionHandle = 0;
                cloudConferenceSessionSettings = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Writes the handle, then the settings when present. Settings with role 1 add the
                // bytes 12 02 08 01.
                output.writeInt32(1, this.cloudConferenceSessionHandle);
                if (this.cloudConferenceSessionSettings != null) {
                    output.writeMessage(2, this.cloudConferenceSessionSettings);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // For that example, handle 5 gives 2 + 4 = 6 bytes.
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.cloudConferenceSessionHandle);
                if (this.cloudConferenceSessionSettings != null) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeMessageSize(2, this.cloudConferenceSessionSettings);
                }
                return size;
            }

            @Override
            public SetSessionSettings mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.cloudConferenceSessionHandle = input.readInt32();
                            break;
                        }
                        case 18: {
                            // Allocated once and merged into. A role value outside the role
                            // constants leaves the previous role in place.
                            if (this.cloudConferenceSessionSettings == null) {
                                this.cloudConferenceSessionSettings = new CloudConferenceSessionSettings();
                            }
                            input.readMessage(this.cloudConferenceSessionSettings);
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static SetSessionSettings parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new SetSessionSettings(), data);
            }

            public static SetSessionSettings parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new SetSessionSettings().mergeFrom(input);
            }
        }

        /**
         * Pairs a session handle with CloudConferenceSessionMediaSettings. It is field 12 of
         * ConferenceConnectorApi.
         */
        public static final class SetSessionMediaSettings extends MessageNano {
            private static volatile SetSessionMediaSettings[] _emptyArray;

            public static SetSessionMediaSettings[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetSessionMediaSettings[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32 session handle.
             */
            public int cloudConferenceSessionHandle;
            /**
             * Field 2, the media directions and render surface. Null means none were sent.
             */
            public CloudConferenceSessionMediaSettings cloudConferenceSessionMediaSettings;

            public SetSessionMediaSettings() {
                clear();
            }

            public SetSessionMediaSettings clear() {
                cloudConferenceSessionHandle = 0;
                cloudConferenceSessionMediaSettings = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Writes the handle, then the media settings. Those always write all three of
                // their ints.
                output.writeInt32(1, this.cloudConferenceSessionHandle);
                if (this.cloudConferenceSessionMediaSettings != null) {
                    output.writeMessage(2, this.cloudConferenceSessionMediaSettings);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // Media settings with all three ints at 0 take 6 bytes, so with handle 1 the
                // message is 2 + 1 + 1 + 6 = 10 bytes.
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.cloudConferenceSessionHandle);
                if (this.cloudConferenceSessionMediaSettings != null) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeMessageSize(2, this.cloudConferenceSessionMediaSettings);
                }
                return size;
            }

            @Override
            public SetSessionMediaSettings mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.cloudConferenceSessionHandle = input.readInt32();
                            break;
                        }
                        case 18: {
                            // Created lazily. Directions outside the direction constants keep
                            // their earlier values during the nested merge.
                            if (this.cloudConferenceSessionMediaSettings == null) {
                                this.cloudConferenceSessionMediaSettings = new CloudConferenceSessionMediaSettings();
                            }
                            input.readMessage(this.cloudConferenceSessionMediaSettings);
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static SetSessionMediaSettings parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new SetSessionMediaSettings(), data);
            }

            public static SetSessionMediaSettings parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new SetSessionMediaSettings().mergeFrom(input);
            }
        }

        /**
         * Request holding only a session handle. It is field 13 of ConferenceConnectorApi.
         * Serialized alone, it is byte-for-byte the same as EndSession or UpdateSessionMedia with
         * the same handle, so the enclosing field number is what tells them apart.
         */
        public static final class StartSession extends MessageNano {
            private static volatile StartSession[] _emptyArray;

            public static StartSession[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new StartSession[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32 session handle.
             */
            public int cloudConferenceSessionHandle;

            public StartSession() {
                clear();
            }

            public StartSession clear() {
                cloudConferenceSessionHandle = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Emits tag 8 and the handle varint.
                output.writeInt32(1, this.cloudConferenceSessionHandle);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.cloudConferenceSessionHandle);
                return size;
            }

            @Override
            public StartSession mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // Reads tag 8 into the handle and skips everything else.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.cloudConferenceSessionHandle = input.readInt32();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static StartSession parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new StartSession(), data);
            }

            public static StartSession parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new StartSession().mergeFrom(input);
            }
        }

        /**
         * Request holding only a session handle. It is field 14 of ConferenceConnectorApi.
         */
        public static final class EndSession extends MessageNano {
            private static volatile EndSession[] _emptyArray;

            public static EndSession[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new EndSession[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32 session handle.
             */
            public int cloudConferenceSessionHandle;

            public EndSession() {
                clear();
            }

            public EndSession clear() {
                cloudConferenceSessionHandle = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Handle 7 encodes as 08 07.
                output.writeInt32(1, this.cloudConferenceSessionHandle);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.cloudConferenceSessionHandle);
                return size;
            }

            @Override
            public EndSession mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // The last handle read wins when tag 8 repeats.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.cloudConferenceSessionHandle = input.readInt32();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static EndSession parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new EndSession(), data);
            }

            public static EndSession parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new EndSession().mergeFrom(input);
            }
        }

        /**
         * Request holding only a session handle. It is field 15 of ConferenceConnectorApi. It
         * carries no media values itself, since those are set through SetSessionMediaSettings.
         */
        public static final class UpdateSessionMedia extends MessageNano {
            private static volatile UpdateSessionMedia[] _emptyArray;

            public static UpdateSessionMedia[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new UpdateSessionMedia[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32 session handle.
             */
            public int cloudConferenceSessionHandle;

            public UpdateSessionMedia() {
                clear();
            }

            public UpdateSessionMedia clear() {
                cloudConferenceSessionHandle = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Writes the handle unconditionally.
                output.writeInt32(1, this.cloudConferenceSessionHandle);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.cloudConferenceSessionHandle);
                return size;
            }

            @Override
            public UpdateSessionMedia mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // Reads tag 8 and skips the rest.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.cloudConferenceSessionHandle = input.readInt32();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static UpdateSessionMedia parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new UpdateSessionMedia(), data);
            }

            public static UpdateSessionMedia parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new UpdateSessionMedia().mergeFrom(input);
            }
        }

        /**
         * Request holding only a connector handle. It is field 16 of ConferenceConnectorApi, the
         * one envelope field whose tag takes two bytes.
         */
        public static final class DestroyConferenceConnector extends MessageNano {
            private static volatile DestroyConferenceConnector[] _emptyArray;

            public static DestroyConferenceConnector[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new DestroyConferenceConnector[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Field 1 int32 connector handle. Inside this message the tag is still the single byte
             * 08; only the envelope's tag for it is two bytes.
             */
            public int conferenceConnectorHandle;

            public DestroyConferenceConnector() {
                clear();
            }

            public DestroyConferenceConnector clear() {
                conferenceConnectorHandle = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // Writes the handle under tag 8.
                output.writeInt32(1, this.conferenceConnectorHandle);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, this.conferenceConnectorHandle);
                return size;
            }

            @Override
            public DestroyConferenceConnector mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // Reads tag 8 into the handle and skips everything else.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8: {
                            this.conferenceConnectorHandle = input.readInt32();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static DestroyConferenceConnector parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new DestroyConferenceConnector(), data);
            }

            public static DestroyConferenceConnector parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws IOException {
                return new DestroyConferenceConnector().mergeFrom(input);
            }
        }
    }

    //region Enums

    public static final int CloudConferenceRole_Host = 0;
    /**
     * Host (0) and Participant (1) are the only role values
     * CloudConferenceSessionSettings.mergeFrom accepts. Since clear() sets role to 0, a fresh
     * settings object reads as Host. These constants are compile-time constants, which the parsers
     * need to use them as switch case labels.
     */
    public static final int CloudConferenceRole_Participant = 1;

    /**
     * Conference types accepted by CloudConferenceInfo and CloudConferenceSettings when parsing. 0
     * is also the cleared default there.
     */
    public static final int CloudConferenceType_Screenshare = 0;
    public static final int CloudConferenceType_AudioVideo_MCU = 1;
    public static final int CloudConferenceType_AudioVideo_SFU = 2;

    /**
     * Direction values accepted for CloudConferenceSessionMediaSettings audio and video and for
     * ConferenceSessionMediaInfo. Renumbering any of them changes how existing bytes are read.
     */
    public static final int ConferenceConnectorMediaDirection_None = 0;
    public static final int ConferenceConnectorMediaDirection_SendRecv = 1;
    public static final int ConferenceConnectorMediaDirection_SendOnly = 2;
    public static final int ConferenceConnectorMediaDirection_RecvOnly = 3;
    public static final int ConferenceConnectorMediaDirection_Inactive = 4;

    /**
     * Connection status values accepted by CloudConferenceServiceConnectionStatusEvent. A parsed
     * value outside 0 to 6 is ignored there, and the field keeps its previous value.
     */
    public static final int ConferenceServiceConnectionStatus_Disconnecting = 0;
    public static final int ConferenceServiceConnectionStatus_Disconnected = 1;
    public static final int ConferenceServiceConnectionStatus_Connecting = 2;
    public static final int ConferenceServiceConnectionStatus_Authenticating = 3;
    public static final int ConferenceServiceConnectionStatus_Connected = 4;
    public static final int ConferenceServiceConnectionStatus_ConnFailure = 5;
    public static final int ConferenceServiceConnectionStatus_AuthFailure = 6;

    /**
     * Media type values accepted by ConferenceSessionMediaInfo. A cleared media info reads as 0.
     */
    public static final int ConferenceSessionMediaType_Audio = 0;
    public static final int ConferenceSessionMediaType_Video = 1;
    public static final int ConferenceSessionMediaType_Screenshare = 2;

    /**
     * Session status values accepted by CloudConferenceSessionStatusChangedEvent. A fresh event
     * reads as 0.
     */
    public static final int ConferenceSessionStatus_NotConnected = 0;
    public static final int ConferenceSessionStatus_Connecting = 1;
    public static final int ConferenceSessionStatus_Connected = 2;
    public static final int ConferenceSessionStatus_ConnectionFailed = 3;

    //endregion

    //region Events

    final class CloudConferenceListUpdatedEvent extends MessageNano {
        /**
         * Event carrying a repeated list of CloudConferenceInfo at field 1. It is nested in
         * OnConferenceListUpdated. The static below is this type's shared zero-length array.
         */
        private static volatile CloudConferenceListUpdatedEvent[] _emptyArray;

        public static CloudConferenceListUpdatedEvent[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CloudConferenceListUpdatedEvent[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1, repeated. clear() sets it to the shared empty array rather than null, so
         * readers can take its length without a null check. A null slot assigned by a caller is
         * skipped when writing.
         */
        public CloudConferenceInfo[] conferenceList;

        public CloudConferenceListUpdatedEvent() {
            clear();
        }

        public CloudConferenceListUpdatedEvent clear() {
            // Shares CloudConferenceInfo's single zero-length array. mergeFrom never writes into
            // the old array but builds a new one, so the shared instance is not altered.
            conferenceList = CloudConferenceInfo.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Each element goes out as its own field-1 entry in array order. An empty or null
            // array writes nothing.
            if (this.conferenceList != null && this.conferenceList.length > 0) {
                for (int i = 0; i < this.conferenceList.length; i++) {
                    CloudConferenceInfo element = this.conferenceList[i];
                    // A null slot is skipped, so an array of 3 with one null writes 2 entries, and
                    // computeSerializedSize skips it the same way.
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // Example: two conferences with bodies of 12 and 15 bytes give (1 + 1 + 12) + (1 + 1 +
            // 15) = 31 bytes.
            if (this.conferenceList != null && this.conferenceList.length > 0) {
                for (int i = 0; i < this.conferenceList.length; i++) {
                    CloudConferenceInfo element = this.conferenceList[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        /**
         * Appends to conferenceList rather than replacing it, so merging twice into one instance
         * concatenates both lists.
         */
        @Override
        public CloudConferenceListUpdatedEvent mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        // Counts how many consecutive tag-10 entries follow, starting with the one
                        // just read, then rewinds the input. This lets the array be sized once for
                        // the whole run.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(
                                input, 10);
                        // Existing elements are kept: i starts at the current length, so new
                        // entries go after them.
                        int i = this.conferenceList == null ? 0 : this.conferenceList.length;
                        // Example: 2 existing elements and a run of 3 tags give a new array of 5,
                        // indices 0 to 4.
                        CloudConferenceInfo[] newArray =
                                new CloudConferenceInfo[i + arrayLength];
                        // Skips the copy when there is nothing to copy. A null list also counts as
                        // length 0.
                        if (i != 0) {
                            System.arraycopy(this.conferenceList, 0, newArray, 0, i);
                        }
                        // Fills every new slot but the last, consuming the next tag after each
                        // element. Tracing the example, i runs 2 and 3 here.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new CloudConferenceInfo();
                            input.readMessage(newArray[i]);
                            // Consumes the repeated tag that introduces the next element. The
                            // count above guarantees that tag is another 10.
                            input.readTag();
                        }
                        // The last element, index 4 in the example, is read without consuming a
                        // following tag. The outer loop's readTag reads whatever comes next.
                        newArray[i] = new CloudConferenceInfo();
                        input.readMessage(newArray[i]);
                        // Publishes the new array only after all elements are read. If a read
                        // throws, the field still references the old list.
                        this.conferenceList = newArray;
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static CloudConferenceListUpdatedEvent parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CloudConferenceListUpdatedEvent(), data);
        }

        public static CloudConferenceListUpdatedEvent parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new CloudConferenceListUpdatedEvent().mergeFrom(input);
        }
    }

    /**
     * Event holding the int32 handle of a newly created cloud conference at field 1. It is nested
     * in OnConferenceCreated.
     */
    final class CloudConferenceCreatedEvent extends MessageNano {
        private static volatile CloudConferenceCreatedEvent[] _emptyArray;

        public static CloudConferenceCreatedEvent[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CloudConferenceCreatedEvent[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1, the created conference's handle. Later requests such as SetConferenceSettings
         * carry a value of the same kind in their own field 1.
         */
        public int cloudConferenceHandle;

        public CloudConferenceCreatedEvent() {
            clear();
        }

        /**
         * Resets the handle to 0 and invalidates the cached size.
         */
        public CloudConferenceCreatedEvent clear() {
            cloudConferenceHandle = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Written on every call, so a handle of 0 still produces 08 00.
            output.writeInt32(1, this.cloudConferenceHandle);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Always 1 tag byte plus 1 to 10 varint bytes, depending on the handle value and its
            // sign.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.cloudConferenceHandle);
            return size;
        }

        @Override
        public CloudConferenceCreatedEvent mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Reads tag 8 into the handle, and skips unknown tags.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        this.cloudConferenceHandle = input.readInt32();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static CloudConferenceCreatedEvent parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CloudConferenceCreatedEvent(), data);
        }

        public static CloudConferenceCreatedEvent parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new CloudConferenceCreatedEvent().mergeFrom(input);
        }
    }

    /**
     * Session status event at field 1 plus up to three media descriptions at fields 2 to 4. It is
     * nested in OnConferenceSessionStatusChanged.
     */
    final class CloudConferenceSessionStatusChangedEvent extends MessageNano {
        private static volatile CloudConferenceSessionStatusChangedEvent[] _emptyArray;

        public static CloudConferenceSessionStatusChangedEvent[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CloudConferenceSessionStatusChangedEvent[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1. It holds one of the ConferenceSessionStatus constants after parsing, or
         * whatever int a caller assigned before writing.
         */
        public int sessionStatus;
        /**
         * Fields 2, 3 and 4 share the ConferenceSessionMediaInfo type. The field number alone says
         * which role each object plays, and each is null when absent.
         */
        public ConferenceSessionMediaInfo audio;
        public ConferenceSessionMediaInfo video;
        public ConferenceSessionMediaInfo screenshare;

        public CloudConferenceSessionStatusChangedEvent() {
            clear();
        }

        /**
         * Resets status to 0 and drops the three media references.
         */
        public CloudConferenceSessionStatusChangedEvent clear() {
            sessionStatus = 0;
            audio = null;
            video = null;
            screenshare = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // writeTo sends the stored status as is. Only mergeFrom checks it against the status
            // constants, so a value outside them is dropped when read back.
            output.writeInt32(1, this.sessionStatus);
            if (this.audio != null) {
                output.writeMessage(2, this.audio);
            }
            if (this.video != null) {
                output.writeMessage(3, this.video);
            }
            if (this.screenshare != null) {
                output.writeMessage(4, this.screenshare);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Example: status 2 with only audio set, audio body 6 bytes, gives 2 + (1 + 1 + 6) =
            // 10 bytes.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.sessionStatus);
            if (this.audio != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(2, this.audio);
            }
            if (this.video != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(3, this.video);
            }
            if (this.screenshare != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(4, this.screenshare);
            }
            return size;
        }

        /**
         * Dispatches on tag 8 for status, and on 18, 26 and 34 for the three media descriptions.
         */
        @Override
        public CloudConferenceSessionStatusChangedEvent mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        // The value is read first and kept only when it matches one of the four
                        // status constants.
                        int value = input.readInt32();
                        switch (value) {
                            case ConferenceSessionStatus_NotConnected:
                            case ConferenceSessionStatus_Connecting:
                            case ConferenceSessionStatus_Connected:
                            case ConferenceSessionStatus_ConnectionFailed:
                                this.sessionStatus = value;
                                break;
                            // Any other value, for example 7, is consumed and discarded, and
                            // sessionStatus keeps its previous value, which is 0 on a fresh
                            // object.
                            default:
                                break;
                        }
                        break;
                    }
                    case 18: {
                        // Allocated on first sight of tag 18 and merged into after that. The same
                        // holds for video and screenshare below.
                        if (this.audio == null) {
                            this.audio = new ConferenceSessionMediaInfo();
                        }
                        input.readMessage(this.audio);
                        break;
                    }
                    case 26: {
                        if (this.video == null) {
                            this.video = new ConferenceSessionMediaInfo();
                        }
                        input.readMessage(this.video);
                        break;
                    }
                    case 34: {
                        if (this.screenshare == null) {
                            this.screenshare = new ConferenceSessionMediaInfo();
                        }
                        input.readMessage(this.screenshare);
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static CloudConferenceSessionStatusChangedEvent parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CloudConferenceSessionStatusChangedEvent(), data);
        }

        public static CloudConferenceSessionStatusChangedEvent parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new CloudConferenceSessionStatusChangedEvent().mergeFrom(input);
        }
    }

    /**
     * Event with four repeated lists of CloudConferenceParticipantInfo at fields 1 to 4. It is
     * nested in OnConferenceParticipantListUpdated. All four lists are encoded and parsed
     * independently.
     */
    final class CloudConferenceParticipantListUpdatedEvent extends MessageNano {
        private static volatile CloudConferenceParticipantListUpdatedEvent[] _emptyArray;

        /**
         * Lazily shares this event type's zero-length array, under the same locking scheme as the
         * other message types.
         */
        public static CloudConferenceParticipantListUpdatedEvent[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CloudConferenceParticipantListUpdatedEvent[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1, repeated. It starts as the shared empty participant array, never null after
         * clear().
         */
        public CloudConferenceParticipantInfo[] participantList;
        /**
         * Fields 2, 3 and 4 use the same element type and the same append-on-merge parsing as
         * field 1. Only their field numbers separate them on the wire.
         */
        public CloudConferenceParticipantInfo[] addedParticipants;
        public CloudConferenceParticipantInfo[] updatedParticipants;
        public CloudConferenceParticipantInfo[] removedParticipants;

        public CloudConferenceParticipantListUpdatedEvent() {
            clear();
        }

        /**
         * All four arrays point at one shared zero-length instance. mergeFrom replaces a field's
         * array instead of writing into it.
         */
        public CloudConferenceParticipantListUpdatedEvent clear() {
            participantList = CloudConferenceParticipantInfo.emptyArray();
            addedParticipants = CloudConferenceParticipantInfo.emptyArray();
            updatedParticipants = CloudConferenceParticipantInfo.emptyArray();
            removedParticipants = CloudConferenceParticipantInfo.emptyArray();
            cachedSize = -1;
            return this;
        }

        /**
         * Writes field 1 entries, then 2, then 3, then 4. Entries of one list are contiguous here,
         * and the parser also accepts them interleaved.
         */
        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            if (this.participantList != null && this.participantList.length > 0) {
                for (int i = 0; i < this.participantList.length; i++) {
                    CloudConferenceParticipantInfo element = this.participantList[i];
                    // A null slot in any list is skipped, matching computeSerializedSize.
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            if (this.addedParticipants != null && this.addedParticipants.length > 0) {
                for (int i = 0; i < this.addedParticipants.length; i++) {
                    CloudConferenceParticipantInfo element = this.addedParticipants[i];
                    if (element != null) {
                        output.writeMessage(2, element);
                    }
                }
            }
            if (this.updatedParticipants != null && this.updatedParticipants.length > 0) {
                for (int i = 0; i < this.updatedParticipants.length; i++) {
                    CloudConferenceParticipantInfo element = this.updatedParticipants[i];
                    if (element != null) {
                        output.writeMessage(3, element);
                    }
                }
            }
            if (this.removedParticipants != null && this.removedParticipants.length > 0) {
                for (int i = 0; i < this.removedParticipants.length; i++) {
                    CloudConferenceParticipantInfo element = this.removedParticipants[i];
                    if (element != null) {
                        output.writeMessage(4, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Example: participantList with one 5-byte element and removedParticipants with one
            // 4-byte element give (1 + 1 + 5) + (1 + 1 + 4) = 13 bytes.
            int size = super.computeSerializedSize();
            if (this.participantList != null && this.participantList.length > 0) {
                for (int i = 0; i < this.participantList.length; i++) {
                    CloudConferenceParticipantInfo element = this.participantList[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(1, element);
                    }
                }
            }
            if (this.addedParticipants != null && this.addedParticipants.length > 0) {
                for (int i = 0; i < this.addedParticipants.length; i++) {
                    CloudConferenceParticipantInfo element = this.addedParticipants[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(2, element);
                    }
                }
            }
            if (this.updatedParticipants != null && this.updatedParticipants.length > 0) {
                for (int i = 0; i < this.updatedParticipants.length; i++) {
                    CloudConferenceParticipantInfo element = this.updatedParticipants[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(3, element);
                    }
                }
            }
            if (this.removedParticipants != null && this.removedParticipants.length > 0) {
                for (int i = 0; i < this.removedParticipants.length; i++) {
                    CloudConferenceParticipantInfo element = this.removedParticipants[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(4, element);
                    }
                }
            }
            return size;
        }

        /**
         * Each of the four cases appends a counted run of same-tag elements to its own array. An
         * interleaved encoding such as 10, 18, 10 takes two passes through case 10, and each pass
         * grows participantList.
         */
        @Override
        public CloudConferenceParticipantListUpdatedEvent mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        // Counts the consecutive tag-10 entries starting at the current one, then
                        // rewinds so each element can be read in turn.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(
                                input, 10);
                        int i = this.participantList == null ? 0 : this.participantList.length;
                        CloudConferenceParticipantInfo[] newArray =
                                new CloudConferenceParticipantInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.participantList, 0, newArray, 0, i);
                        }
                        // Reads all elements but the last of the run, consuming the separating tag
                        // after each.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new CloudConferenceParticipantInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // The final element of the run is read without consuming a following tag,
                        // which is left to the outer readTag.
                        newArray[i] = new CloudConferenceParticipantInfo();
                        input.readMessage(newArray[i]);
                        this.participantList = newArray;
                        break;
                    }
                    case 18: {
                        // The same counted-run append as field 1, here for tag 18 (field 2).
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(
                                input, 18);
                        int i = this.addedParticipants == null ? 0 : this.addedParticipants.length;
                        CloudConferenceParticipantInfo[] newArray =
                                new CloudConferenceParticipantInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.addedParticipants, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new CloudConferenceParticipantInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new CloudConferenceParticipantInfo();
                        input.readMessage(newArray[i]);
                        this.addedParticipants = newArray;
                        break;
                    }
                    case 26: {
                        // The same counted-run append for tag 26 (field 3).
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(
                                input, 26);
                        int i = this.updatedParticipants == null ? 0 : this.updatedParticipants.length;
                        CloudConferenceParticipantInfo[] newArray =
                                new CloudConferenceParticipantInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.updatedParticipants, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new CloudConferenceParticipantInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new CloudConferenceParticipantInfo();
                        input.readMessage(newArray[i]);
                        this.updatedParticipants = newArray;
                        break;
                    }
                    case 34: {
                        // The same counted-run append for tag 34 (field 4).
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(
                                input, 34);
                        int i = this.removedParticipants == null ? 0 : this.removedParticipants.length;
                        CloudConferenceParticipantInfo[] newArray =
                                new CloudConferenceParticipantInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.removedParticipants, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new CloudConferenceParticipantInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new CloudConferenceParticipantInfo();
                        input.readMessage(newArray[i]);
                        this.removedParticipants = newArray;
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static CloudConferenceParticipantListUpdatedEvent parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CloudConferenceParticipantListUpdatedEvent(), data);
        }

        public static CloudConferenceParticipantListUpdatedEvent parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new CloudConferenceParticipantListUpdatedEvent().mergeFrom(input);
        }
    }

    /**
     * Connection status event: server URI string at field 1, status at field 2 and description
     * string at field 3. It is nested in OnServiceConnectionStatusChanged.
     */
    final class CloudConferenceServiceConnectionStatusEvent extends MessageNano {
        private static volatile CloudConferenceServiceConnectionStatusEvent[] _emptyArray;

        public static CloudConferenceServiceConnectionStatusEvent[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CloudConferenceServiceConnectionStatusEvent[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1, a string. clear() sets it to a non-null String so writeTo has a value to
         * encode.
         */
        public String serverUri;
        /**
         * Field 2, one of the ConferenceServiceConnectionStatus constants after parsing.
         */
        public int connectionStatus;
        /**
         * Field 3, a string, written on every call like the URI.
         */
        public String statusDesc;

        public CloudConferenceServiceConnectionStatusEvent() {
            clear();
        }

        public CloudConferenceServiceConnectionStatusEvent clear() {
            serverUri = "";
            connectionStatus = 0;
            statusDesc = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Every field is written regardless of its value, in field order 1, 2, 3.
            output.writeString(1, this.serverUri);
            output.writeInt32(2, this.connectionStatus);
            output.writeString(3, this.statusDesc);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // A string costs its tag, a varint of its UTF-8 byte length, and those bytes. "abc"
            // takes 1 + 1 + 3 = 5 bytes, and a 200-byte string takes 1 + 2 + 200.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(1, this.serverUri);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(2, this.connectionStatus);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(3, this.statusDesc);
            return size;
        }

        /**
         * Tag 10 is field 1 as a string, 16 is field 2 as a varint, and 26 is field 3 as a string.
         */
        @Override
        public CloudConferenceServiceConnectionStatusEvent mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        this.serverUri = input.readString();
                        break;
                    }
                    case 16: {
                        // Accepts only values 0 to 6, the seven connection status constants.
                        int value = input.readInt32();
                        switch (value) {
                            case ConferenceServiceConnectionStatus_Disconnecting:
                            case ConferenceServiceConnectionStatus_Disconnected:
                            case ConferenceServiceConnectionStatus_Connecting:
                            case ConferenceServiceConnectionStatus_Authenticating:
                            case ConferenceServiceConnectionStatus_Connected:
                            case ConferenceServiceConnectionStatus_ConnFailure:
                            case ConferenceServiceConnectionStatus_AuthFailure:
                                this.connectionStatus = value;
                                break;
                            // Out-of-range values such as 9 are consumed and ignored, leaving
                            // connectionStatus at its previous value.
                            default:
                                break;
                        }
                        break;
                    }
                    case 26: {
                        this.statusDesc = input.readString();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static CloudConferenceServiceConnectionStatusEvent parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CloudConferenceServiceConnectionStatusEvent(), data);
        }

        public static CloudConferenceServiceConnectionStatusEvent parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new CloudConferenceServiceConnectionStatusEvent().mergeFrom(input);
        }
    }

    //endregion

    //region Data types

    final class CloudConferenceParticipantInfo extends MessageNano {
        /**
         * Participant entry: an int32 at field 1 and a display name string at field 2. It is used
         * for all four lists in CloudConferenceParticipantListUpdatedEvent.
         */
        private static volatile CloudConferenceParticipantInfo[] _emptyArray;

        /**
         * The zero-length array produced here is shared by all four participant lists whenever
         * that event is cleared.
         */
        public static CloudConferenceParticipantInfo[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CloudConferenceParticipantInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1 int32, written even when 0.
         */
        public int participant;
        /**
         * Field 2 string, encoded as UTF-8 with a length prefix.
         */
        public String displayName;

        public CloudConferenceParticipantInfo() {
            clear();
        }

        public CloudConferenceParticipantInfo clear() {
            participant = 0;
            displayName = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Writes the number then the name. Participant 3 named "Al" encodes as 08 03 12 02
            // followed by the two name bytes.
            output.writeInt32(1, this.participant);
            output.writeString(2, this.displayName);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // For the example above this gives 2 + 4 = 6 bytes.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.participant);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(2, this.displayName);
            return size;
        }

        /**
         * Reads tag 8 into participant and tag 18 into displayName. A repeated tag overwrites
         * rather than appends.
         */
        @Override
        public CloudConferenceParticipantInfo mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        this.participant = input.readInt32();
                        break;
                    }
                    case 18: {
                        this.displayName = input.readString();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static CloudConferenceParticipantInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CloudConferenceParticipantInfo(), data);
        }

        public static CloudConferenceParticipantInfo parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new CloudConferenceParticipantInfo().mergeFrom(input);
        }
    }

    /**
     * Conference entry: an int32 at field 1, a type at field 2, and display name and join URL
     * strings at fields 3 and 4. It is the element type of
     * CloudConferenceListUpdatedEvent.conferenceList.
     */
    final class CloudConferenceInfo extends MessageNano {
        private static volatile CloudConferenceInfo[] _emptyArray;

        /**
         * The shared zero-length array returned here is what
         * CloudConferenceListUpdatedEvent.clear() assigns to conferenceList.
         */
        public static CloudConferenceInfo[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CloudConferenceInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1 int32, not checked against any constant.
         */
        public int conference;
        /**
         * Field 2. On parse it holds one of the three CloudConferenceType constants, and any other
         * value is ignored.
         */
        public int conferenceType;
        public String displayName;
        public String joinUrl;

        public CloudConferenceInfo() {
            clear();
        }

        public CloudConferenceInfo clear() {
            conference = 0;
            conferenceType = 0;
            displayName = "";
            joinUrl = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Writes all four fields on every call: two varints, then two length-prefixed strings.
            output.writeInt32(1, this.conference);
            output.writeInt32(2, this.conferenceType);
            output.writeString(3, this.displayName);
            output.writeString(4, this.joinUrl);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Example: conference 1, type 2, name "A" and URL "xy" give 2 + 2 + 3 + 4 = 11 bytes.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.conference);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(2, this.conferenceType);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(3, this.displayName);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(4, this.joinUrl);
            return size;
        }

        /**
         * Tag 8 is the int32, 16 the type, 26 the name and 34 the URL.
         */
        @Override
        public CloudConferenceInfo mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        this.conference = input.readInt32();
                        break;
                    }
                    case 16: {
                        // Only values 0, 1 and 2 are stored. A value like 5 is discarded and
                        // conferenceType keeps its prior value.
                        int value = input.readInt32();
                        switch (value) {
                            case CloudConferenceType_Screenshare:
                            case CloudConferenceType_AudioVideo_MCU:
                            case CloudConferenceType_AudioVideo_SFU:
                                this.conferenceType = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 26: {
                        this.displayName = input.readString();
                        break;
                    }
                    case 34: {
                        this.joinUrl = input.readString();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static CloudConferenceInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CloudConferenceInfo(), data);
        }

        public static CloudConferenceInfo parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new CloudConferenceInfo().mergeFrom(input);
        }
    }

    /**
     * Conference settings: an id string at field 1, a description string at field 2 and a type at
     * field 3. They travel inside SetConferenceSettings.
     */
    final class CloudConferenceSettings extends MessageNano {
        private static volatile CloudConferenceSettings[] _emptyArray;

        public static CloudConferenceSettings[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CloudConferenceSettings[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1 string.
         */
        public String conferenceId;
        /**
         * Field 2 string.
         */
        public String conferenceDescription;
        /**
         * Field 3, a CloudConferenceType value. It is written as stored and checked only when
         * parsed.
         */
        public int conferenceType;

        public CloudConferenceSettings() {
            clear();
        }

        public CloudConferenceSettings clear() {
            conferenceId = "";
            conferenceDescription = "";
            conferenceType = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Strings first, then the type, matching the order computeSerializedSize counts in.
            output.writeString(1, this.conferenceId);
            output.writeString(2, this.conferenceDescription);
            output.writeInt32(3, this.conferenceType);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Example: id "c1", description "d" and type 1 give 4 + 3 + 2 = 9 bytes.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(1, this.conferenceId);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(2, this.conferenceDescription);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(3, this.conferenceType);
            return size;
        }

        /**
         * Tag 10 is the id, 18 the description and 24 the type (field 3 as a varint).
         */
        @Override
        public CloudConferenceSettings mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        this.conferenceId = input.readString();
                        break;
                    }
                    case 18: {
                        this.conferenceDescription = input.readString();
                        break;
                    }
                    case 24: {
                        // The incoming type is stored only when it is 0, 1 or 2. Otherwise the
                        // field keeps what it had.
                        int value = input.readInt32();
                        switch (value) {
                            case CloudConferenceType_Screenshare:
                            case CloudConferenceType_AudioVideo_MCU:
                            case CloudConferenceType_AudioVideo_SFU:
                                this.conferenceType = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static CloudConferenceSettings parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CloudConferenceSettings(), data);
        }

        public static CloudConferenceSettings parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new CloudConferenceSettings().mergeFrom(input);
        }
    }

    /**
     * Session settings holding only a role at field 1. They travel inside SetSessionSettings.
     */
    final class CloudConferenceSessionSettings extends MessageNano {
        private static volatile CloudConferenceSessionSettings[] _emptyArray;

        public static CloudConferenceSessionSettings[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CloudConferenceSessionSettings[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1, one of the CloudConferenceRole constants after parsing.
         */
        public int role;

        public CloudConferenceSessionSettings() {
            clear();
        }

        public CloudConferenceSessionSettings clear() {
            role = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Role 1 encodes as 08 01. The role is written even at 0.
            output.writeInt32(1, this.role);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Always 2 bytes for roles 0 and 1.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.role);
            return size;
        }

        @Override
        public CloudConferenceSessionSettings mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        // Only 0 and 1 are kept. Other values are read and discarded.
                        int value = input.readInt32();
                        switch (value) {
                            case CloudConferenceRole_Host:
                            case CloudConferenceRole_Participant:
                                this.role = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static CloudConferenceSessionSettings parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CloudConferenceSessionSettings(), data);
        }

        public static CloudConferenceSessionSettings parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new CloudConferenceSessionSettings().mergeFrom(input);
        }
    }

    /**
     * Session media settings: audio direction, video direction and a render surface value at
     * fields 1 to 3. They travel inside SetSessionMediaSettings.
     */
    final class CloudConferenceSessionMediaSettings extends MessageNano {
        private static volatile CloudConferenceSessionMediaSettings[] _emptyArray;

        public static CloudConferenceSessionMediaSettings[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CloudConferenceSessionMediaSettings[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1, checked against the direction constants on parse.
         */
        public int audioDirection;
        /**
         * Field 2, checked against the same direction constants as audio.
         */
        public int videoDirection;
        /**
         * Field 3, a plain int32 with no constant check, so any value round-trips unchanged.
         */
        public int remoteVideoRenderSurface;

        public CloudConferenceSessionMediaSettings() {
            clear();
        }

        public CloudConferenceSessionMediaSettings clear() {
            audioDirection = 0;
            videoDirection = 0;
            remoteVideoRenderSurface = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // All three ints are written on every call. Zeros included, a cleared object encodes
            // as 08 00 10 00 18 00.
            output.writeInt32(1, this.audioDirection);
            output.writeInt32(2, this.videoDirection);
            output.writeInt32(3, this.remoteVideoRenderSurface);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Three tags plus three varints, 6 bytes when every value is below 128.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.audioDirection);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(2, this.videoDirection);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(3, this.remoteVideoRenderSurface);
            return size;
        }

        /**
         * Tags 8, 16 and 24 are fields 1 to 3 as varints.
         */
        @Override
        public CloudConferenceSessionMediaSettings mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        // Audio direction is kept only when it is one of the five direction values
                        // 0 to 4.
                        int value = input.readInt32();
                        switch (value) {
                            case ConferenceConnectorMediaDirection_None:
                            case ConferenceConnectorMediaDirection_SendRecv:
                            case ConferenceConnectorMediaDirection_SendOnly:
                            case ConferenceConnectorMediaDirection_RecvOnly:
                            case ConferenceConnectorMediaDirection_Inactive:
                                this.audioDirection = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 16: {
                        // Video direction follows the same rule. A value of 5 leaves
                        // videoDirection unchanged.
                        int value = input.readInt32();
                        switch (value) {
                            case ConferenceConnectorMediaDirection_None:
                            case ConferenceConnectorMediaDirection_SendRecv:
                            case ConferenceConnectorMediaDirection_SendOnly:
                            case ConferenceConnectorMediaDirection_RecvOnly:
                            case ConferenceConnectorMediaDirection_Inactive:
                                this.videoDirection = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 24: {
                        // Stored without checking, unlike the two directions.
                        this.remoteVideoRenderSurface = input.readInt32();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static CloudConferenceSessionMediaSettings parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CloudConferenceSessionMediaSettings(), data);
        }

        public static CloudConferenceSessionMediaSettings parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new CloudConferenceSessionMediaSettings().mergeFrom(input);
        }
    }

    /**
     * Connector settings of seven strings at fields 1 to 7. They travel inside
     * SetConnectionSettings.
     */
    final class ConferenceConnectorSettings extends MessageNano {
        private static volatile ConferenceConnectorSettings[] _emptyArray;

        public static ConferenceConnectorSettings[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new ConferenceConnectorSettings[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Fields 1 to 7 are all strings, each written on every call in declaration order.
         */
        public String username;
        public String password;
        public String regionCode;
        public String authServerUrl;
        public String authServerApiKey;
        public String orchestrationServerUrl;
        public String joinUrl;

        public ConferenceConnectorSettings() {
            clear();
        }

        /**
         * Every string is reset to a non-null value so writeTo can encode all seven fields.
         */
        public ConferenceConnectorSettings clear() {
            username = "";
            password = "";
            regionCode = "";
            authServerUrl = "";
            authServerApiKey = "";
            orchestrationServerUrl = "";
            joinUrl = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Fields are written in the order 1 to 7. Each tag here is a single byte, from 0x0A to
            // 0x3A.
            output.writeString(1, this.username);
            output.writeString(2, this.password);
            output.writeString(3, this.regionCode);
            output.writeString(4, this.authServerUrl);
            output.writeString(5, this.authServerApiKey);
            output.writeString(6, this.orchestrationServerUrl);
            output.writeString(7, this.joinUrl);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Each string adds 1 tag byte, its length varint and its UTF-8 bytes. A username of
            // 130 bytes costs 1 + 2 + 130 = 133.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(1, this.username);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(2, this.password);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(3, this.regionCode);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(4, this.authServerUrl);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(5, this.authServerApiKey);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(6, this.orchestrationServerUrl);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(7, this.joinUrl);
            return size;
        }

        /**
         * Tags 10, 18, 26, 34, 42, 50 and 58 map to fields 1 to 7 in order. A repeated tag
         * replaces the earlier string.
         */
        @Override
        public ConferenceConnectorSettings mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        this.username = input.readString();
                        break;
                    }
                    case 18: {
                        this.password = input.readString();
                        break;
                    }
                    case 26: {
                        this.regionCode = input.readString();
                        break;
                    }
                    case 34: {
                        this.authServerUrl = input.readString();
                        break;
                    }
                    case 42: {
                        this.authServerApiKey = input.readString();
                        break;
                    }
                    case 50: {
                        this.orchestrationServerUrl = input.readString();
                        break;
                    }
                    case 58: {
                        this.joinUrl = input.readString();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static ConferenceConnectorSettings parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new ConferenceConnectorSettings(), data);
        }

        public static ConferenceConnectorSettings parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new ConferenceConnectorSettings().mergeFrom(input);
        }
    }

    /**
     * Media description: direction, media type and stream id at fields 1 to 3. The audio, video
     * and screenshare slots of CloudConferenceSessionStatusChangedEvent all use it.
     */
    final class ConferenceSessionMediaInfo extends MessageNano {
        private static volatile ConferenceSessionMediaInfo[] _emptyArray;

        public static ConferenceSessionMediaInfo[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new ConferenceSessionMediaInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1, a direction constant after parsing.
         */
        public int mediaDirection;
        /**
         * Field 2, a ConferenceSessionMediaType constant after parsing.
         */
        public int mediaType;
        /**
         * Field 3, a plain int32 kept as read.
         */
        public int mediaStreamId;

        public ConferenceSessionMediaInfo() {
            clear();
        }

        public ConferenceSessionMediaInfo clear() {
            mediaDirection = 0;
            mediaType = 0;
            mediaStreamId = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // All three ints are written in field order on every call.
            output.writeInt32(1, this.mediaDirection);
            output.writeInt32(2, this.mediaType);
            output.writeInt32(3, this.mediaStreamId);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Example: direction 1, type 1 and stream id 300 give 2 + 2 + 3 = 7 bytes.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.mediaDirection);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(2, this.mediaType);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(3, this.mediaStreamId);
            return size;
        }

        @Override
        public ConferenceSessionMediaInfo mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        // Direction is kept only for values 0 to 4.
                        int value = input.readInt32();
                        switch (value) {
                            case ConferenceConnectorMediaDirection_None:
                            case ConferenceConnectorMediaDirection_SendRecv:
                            case ConferenceConnectorMediaDirection_SendOnly:
                            case ConferenceConnectorMediaDirection_RecvOnly:
                            case ConferenceConnectorMediaDirection_Inactive:
                                this.mediaDirection = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 16: {
                        // Media type is kept only for values 0 to 2. A value of 3 leaves mediaType
                        // as it was.
                        int value = input.readInt32();
                        switch (value) {
                            case ConferenceSessionMediaType_Audio:
                            case ConferenceSessionMediaType_Video:
                            case ConferenceSessionMediaType_Screenshare:
                                this.mediaType = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 24: {
                        // The stream id is stored as read, with no constant check.
                        this.mediaStreamId = input.readInt32();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static ConferenceSessionMediaInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new ConferenceSessionMediaInfo(), data);
        }

        public static ConferenceSessionMediaInfo parseFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws IOException {
            return new ConferenceSessionMediaInfo().mergeFrom(input);
        }
    }

    //endregion
}
