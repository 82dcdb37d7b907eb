/*
 * Static helpers that translate codes between numbering schemes, map codes to names, build strings
 * and sum sizes. toNumber and fromNumber are inverses over their twelve mapped values.
 * parseHttpMethodOrZero wraps parseHttpMethodName so that a failed lookup yields 0 instead of
 * throwing. No method keeps state, so calls can come in any order.
 */
package app.codec;

import com.google.android.gms.internal.measurement.a1_2;
import com.google.android.gms.internal.measurement.t1_2;

public abstract class MeasurementCodes {

    public static int parseHttpMethodOrZero(String name) {
        // A null name returns 0 here, while parseHttpMethodName would throw; an unknown or wrongly
        // cased name such as "post" is caught below and also gives 0, so 0 never means a real
        // method.
        if (name == null) return 0;
        try {
            return MeasurementCodes.parseHttpMethodName(name);
        } catch (IllegalArgumentException ignored) {
        }
        return 0;
    }

    public static int valueTypeCode(Object value) {
        // Any other type, Integer or Float included, throws AssertionError, and a null value
        // throws NullPointerException from getClass.
        if (value instanceof String) return 2;
        if (value instanceof Boolean) return 1;
        if (value instanceof Long) return 3;
        if (value instanceof Double) return 4;
        throw new AssertionError("invalid tag type: " + value.getClass());
    }

    public static int toNumber(int n) {
        // Inputs 0–8 map to 1–9 and 20–22 map to 10–12, so the outputs run densely from 1 to 12;
        // any other input, such as 9 or 19, yields 0 rather than an error.
        switch (n) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            case 4: return 5;
            case 5: return 6;
            case 6: return 7;
            case 7: return 8;
            case 8: return 9;
            case 20: return 10;
            case 21: return 11;
            case 22: return 12;
            default: return 0;
        }
    }

    public static int validateKind(int number) {
        // Returns 1 to 4 unchanged; any other number reaches throw null, which raises
        // NullPointerException.
        switch (number) {
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            default: throw null;
        }
    }

    public static int fromNumber(int number) {
        // Reverses toNumber, so 10 gives back 20 and 3 gives 2; numbers outside 1–12, including
        // the 0 that toNumber returns for unmapped input, throw NullPointerException.
        switch (number) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 4;
            case 6: return 5;
            case 7: return 6;
            case 8: return 7;
            case 9: return 8;
            case 10: return 20;
            case 11: return 21;
            case 12: return 22;
            default: throw null;
        }
    }

    public static int computeFieldSize3(int i, int i2, int i3) {
        return a1_2.p(i) + i2 + i3;
    }

    public static int computeFieldSize4(int i, int i2, int i3, int i4) {
        return a1_2.p(i) + i2 + i3 + i4;
    }

    public static int computeStringFieldSize(int i, String str) {
        // String.valueOf turns null into "null", so (2, null) gives 6, while (2, "abc") gives 5.
        return String.valueOf(str).length() + i;
    }

    public static t1_2 doubleCapacity(t1_2 list) {
        int size = list.size();
        // Passes twice the current size, so a list of 5 passes 10 to h and an empty list passes 0.
        return list.h(size + size);
    }

    public static String appendInt(int i, String str) {
        // The int goes after str even though it comes first in the arguments: (7, "id=") returns
        // "id=7".
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        return sb.toString();
    }

    public static String concatStrings(String str, String str2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        return sb.toString();
    }

    public static String concatWithBuilder(String str, StringBuilder sb) {
        StringBuilder sb2 = new StringBuilder(str);
        // Appending the builder as an Object copies its current contents and leaves sb unchanged.
        sb2.append((Object) sb);
        return sb2.toString();
    }

    public static String appendStringAndInt(StringBuilder sb, String str, int i) {
        // These append helpers mutate the caller's builder and return its whole contents, so any
        // text already in sb appears in the result too.
        sb.append(str);
        sb.append(i);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static String appendThreeStrings(StringBuilder sb, String str, String str2, String str3) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        return sb.toString();
    }

    public static void requireNull(Object x) {
        if (x != null) throw new ClassCastException();
    }

    public static String uploadStatusName(int ordinal) {
        // Codes 1–12 map to fixed names; 0, negatives and anything above 12 throw
        // NullPointerException.
        switch (ordinal) {
            case 1: return "CLIENT_UPLOAD_ELIGIBILITY_UNKNOWN";
            case 2: return "CLIENT_UPLOAD_ELIGIBLE";
            case 3: return "MEASUREMENT_SERVICE_NOT_ENABLED";
            case 4: return "ANDROID_TOO_OLD";
            case 5: return "NON_PLAY_MODE";
            case 6: return "SDK_TOO_OLD";
            case 7: return "MISSING_JOB_SCHEDULER";
            case 8: return "NOT_ENABLED_IN_MANIFEST";
            case 9: return "CLIENT_FLAG_OFF";
            case 10: return "SERVICE_FLAG_OFF";
            case 11: return "PINNED_TO_SERVICE_UPLOAD";
            case 12: return "MISSING_SGTM_SERVER_URL";
            default: throw null;
        }
    }

    public static int parseHttpMethodName(String name) {
        // Matching is exact and case-sensitive, so "get" fails; the sixteen names map to 1–16 in
        // the order they are tested, and any other name throws IllegalArgumentException.
        if (name == null) throw new NullPointerException("Name is null");
        if (name.equals("GET")) return 1;
        if (name.equals("PUT")) return 2;
        if (name.equals("POST")) return 3;
        if (name.equals("DELETE")) return 4;
        if (name.equals("HEAD")) return 5;
        if (name.equals("OPTIONS")) return 6;
        if (name.equals("TRACE")) return 7;
        if (name.equals("CONNECT")) return 8;
        if (name.equals("PATCH")) return 9;
        if (name.equals("PROPFIND")) return 10;
        if (name.equals("PROPPATCH")) return 11;
        if (name.equals("MKCOL")) return 12;
        if (name.equals("MOVE")) return 13;
        if (name.equals("COPY")) return 14;
        if (name.equals("LOCK")) return 15;
        if (name.equals("UNLOCK")) return 16;
        throw new IllegalArgumentException("No enum constant fi.iki.elonen.NanoHTTPD.Method." + name);
    }
}
