/*
 * Contract for writing a record to an encoder, reading one back from a decoder, and describing the
 * record's shape.
 */
package schema;

import codec.ValueDecoder;
import codec.ValueEncoder;

import descriptors.RecordDescriptor;

public interface RecordCodec {
    void encode(ValueEncoder encoder, Object obj);

    Object decode(ValueDecoder decoder);

    RecordDescriptor getDescriptor();
}
