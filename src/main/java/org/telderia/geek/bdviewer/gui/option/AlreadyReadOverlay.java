package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum AlreadyReadOverlay {
  /** NONE. */
  NONE(false, R.string.option_bitmap_filter_none),
  /** ACTIVE. */
  ACTIVE(true, R.string.option_bitmap_filter_active);
  /** Already read overlay is prevent. */
  private final boolean overlay;
  /** Text. */
  private final String text;
  /** Default value. */
  public static final AlreadyReadOverlay DEFAULT = ACTIVE;

  private AlreadyReadOverlay(final boolean overlay, final int textId) {
    this.overlay = overlay;
    this.text = ChallengerViewer.getContext().getString(textId);
  }

  /**
   * Apply overlay.
   * 
   * @return boolean.
   */
  public boolean isActive() {
    return this.overlay;
  }

  /** {@inheritDoc} */
  public String toString() {
    return this.text;
  }

  /**
   * Get overlay option.
   * 
   * @param overlay
   *          boolean.
   * @return AlreadyReadOverlay.
   */
  public static final AlreadyReadOverlay get(final boolean overlay) {
    AlreadyReadOverlay cachedFilter = null;
    final AlreadyReadOverlay[] filters = AlreadyReadOverlay.values();
    for (final AlreadyReadOverlay filter : filters) {
      if (filter.overlay == overlay) {
        cachedFilter = filter;
        break;
      }
    }
    return cachedFilter;
  }
}
