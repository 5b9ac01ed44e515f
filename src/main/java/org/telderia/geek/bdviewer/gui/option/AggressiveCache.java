/*
 * Maps the on/off aggressive-cache setting to two constants, each holding its flag and a localized
 * label. get turns a stored boolean back into a constant, and toString supplies the label shown in
 * option lists.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum AggressiveCache {
  /** NO. */
  NO(false, R.string.option_aggressive_cache_no),
  /** ACTIVE. */
  ACTIVE(true, R.string.option_aggressive_cache_active);
  /** Aggressive cache active. */
  private final boolean active;
  /** Text. */
  private final String text;
  /** Default value. */
  public static final AggressiveCache DEFAULT = NO;

  /**
   * Labels are resolved once, when the enum is first used, so the application context must be
   * available by then.
   */
  private AggressiveCache(final boolean active, final int textId) {
    this.active = active;
    this.text = ChallengerViewer.getContext().getString(textId);
  }

  /**
   * Use aggressive cache.
   * 
   * @return boolean.
   */
  public boolean isActive() {
    return this.active;
  }

  /** {@inheritDoc} */
  public String toString() {
    return this.text;
  }

  /**
   * Get aggressive cache.
   * 
   * @param active
   *          boolean.
   * @return AggressiveCache.
   */
  public static final AggressiveCache get(final boolean active) {
    AggressiveCache result = null;
    final AggressiveCache[] values = AggressiveCache.values();
    // There is one constant per boolean value, so this scan always finds a match and never returns
    // null.
    for (final AggressiveCache value : values) {
      if (value.active == active) {
        result = value;
        break;
      }
    }
    return result;
  }
}
