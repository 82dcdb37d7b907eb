/*
 * Matches a value only while active and equal to the stored sequence.
 */
package app.tvsetup;

public final class SequenceCheck {
  public long sequence;
  public boolean active;

  public final boolean matches(long value) {
    return active && value == sequence;
  }
}
