/*
 * Choices for library cover handling, USE_FILE_IF_EXIST by default, each with a localized label
 * read from the application context when the enum first loads.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum CoverGeneration {
    NO(R.string.option_library_cover_generation_no), ONLY_FILE_IF_EXIST(R.string.option_library_cover_generation_only_file), USE_FILE_IF_EXIST(
            R.string.option_library_cover_generation_use_file), GENERATE(R.string.option_library_cover_generation_generate);

    public static final CoverGeneration DEFAULT       = USE_FILE_IF_EXIST;

    private final String                        text;

    private CoverGeneration(int textId) {
	this.text = ChallengerViewer.getContext().getString(textId);
    }

    @Override
    public String toString() {
	return text;
    }
}
