/*
 * Immutable, validated bounds for a version range with an enabled flag, plus a parser for version
 * numbers given as Integer or Long.
 */
package app.translate;

public final class VersionRange {
	public final int min;
	public final int max;
	public final boolean enabled;

	public VersionRange(final int min, final int max, final boolean enabled) {
		// A min equal to max is allowed and gives a single-version range.
		if (min < 1 || max < min) throw new IllegalArgumentException(
			"Invalid version bounds"
		);
		this.min = min;
		this.max = max;
		this.enabled = enabled;
	}

	public static int parseVersion(final Object value) {
		if (
			!(value instanceof Integer || value instanceof Long)
		) throw new IllegalArgumentException("Version must be an integer");
		// Short, Double and string values are refused even when whole. 5L gives 5, while 0 and
		// 2147483648L throw, so the int cast keeps the value exactly.
		final long required = ((Number) value).longValue();
		if (required < 1 || required > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Version out of bounds");
		return (int) required;
	}
}
