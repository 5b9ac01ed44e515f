package org.telderia.geek.bdviewer.gui;

import android.graphics.Paint;
import android.widget.Gallery;
import android.widget.SeekBar;

import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ComicViewDisplay;

/**
 * Challenger view displaying the pages of a comic.
 */
public interface ChallengerImageView extends ChallengerView {

	public SeekBar getPageSeekBar();

	public Gallery getComicGallery();

	public Gallery getPageGallery();

	public Gallery getCollectionGallery();

	/**
	 * Go to a page.
	 * @return <code>true</code> if the comic must be reloaded
	 */
	public boolean setCurrentPage(int position, boolean reload);

	public ComicViewDisplay getComicDisplayMode();

	public void setLastPageListener(PageListener listener);

	public int getPageCount();

	/**
	 * @return the thumbnail of a page
	 */
	public DrawableItem getMini(int position);

	public Border getBorder();

	public Paint getPaint();

	public BitmapPerPage getBitmapPerPage();

	public int getScreenHeight();
}
