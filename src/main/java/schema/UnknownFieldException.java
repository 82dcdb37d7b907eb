/*
 * Schema error for an unrecognised field, built either from a field index or from a ready message.
 */
package schema;

import app.codec.MeasurementCodes;

public class UnknownFieldException extends SchemaException {
    public UnknownFieldException(int i) {
        super(MeasurementCodes.appendInt(i, "An unknown field for index "));
    }

    public UnknownFieldException(String str) {
        super(str);
    }
}
