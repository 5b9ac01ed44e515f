package org.telderia.geek.bdviewer.gui.option;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Seek bar listener that shows the progress in a text view, then lets the subclass apply it.
 */
public abstract class SeekBarToTextListener implements SeekBar.OnSeekBarChangeListener {
	private final TextView text;

	public SeekBarToTextListener(final TextView text) {
		this.text = text;
	}

	public abstract void doUpdate(SeekBar seekBar, int progress);

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		if (text != null) {
			text.setText(String.valueOf(progress));
		}
		doUpdate(seekBar, progress);
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
