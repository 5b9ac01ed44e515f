/*
 * Preset the option wizard can apply to a ChallengerViewer's stored settings.
 */
package org.telderia.geek.bdviewer.gui.option.wizard;

import org.telderia.geek.bdviewer.ChallengerViewer;

public interface Template {

	void applyConfiguration(ChallengerViewer challengerViewer);

}
