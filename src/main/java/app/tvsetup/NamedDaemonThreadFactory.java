/*
 * Creates daemon threads for the update flow, named by kind: 0 for the check, 1 for the deadline,
 * and any other value for cleanup; these threads never keep the process alive on their own.
 */
package app.tvsetup;

import java.util.concurrent.ThreadFactory;

public final class NamedDaemonThreadFactory implements ThreadFactory {
  public final int kind;

  public NamedDaemonThreadFactory(int kind) { this.kind = kind; }

  @Override public final Thread newThread(Runnable target) {
    return switch (kind) {
      case 0 -> {
        final Thread thread = new Thread(target, "tv-update-check"); thread.setDaemon(true); yield thread;
      }
      case 1 -> {
        final Thread thread = new Thread(target, "tv-update-deadline"); thread.setDaemon(true); yield thread;
      }
      default -> {
        final Thread thread = new Thread(target, "tv-update-cleanup"); thread.setDaemon(true); yield thread;
      }
    };
  }
}
