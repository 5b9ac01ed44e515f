/*
 * Holds whether already-read comics are shown with an overlay, pairing each flag with a localized
 * label. DEFAULT (ACTIVE) is the fallback the gallery view uses when the property is unset; read
 * covers are then drawn through a greyscale filter.
 */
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
    // The label is looked up once, when the enum is first used, so the application context must
    // already exist.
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
    AlreadyReadOverlay result = null;
    final AlreadyReadOverlay[] values = AlreadyReadOverlay.values();
    // Since both true and false have a constant, a match is always found.
    for (final AlreadyReadOverlay value : values) {
      if (value.overlay == overlay) {
        result = value;
        break;
      }
    }
    return result;
  }
}
