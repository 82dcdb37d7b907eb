/*
 * Schema error that carries the list of missing fields alongside its message and optional cause.
 */
package schema;

import java.util.List;

import runtime.Checks;

public final class MissingFieldsException extends SchemaException {
    public final List missingFields;

    public MissingFieldsException(List list, String str, MissingFieldsException cause) {
        super(str, cause);
        Checks.checkParam(list, "missingFields");
        this.missingFields = list;
    }
}
