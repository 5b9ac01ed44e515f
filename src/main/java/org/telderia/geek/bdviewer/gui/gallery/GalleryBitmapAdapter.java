/*
 * Feeds the go-to-page gallery from a ChallengerImageView, which supplies the item count and each
 * thumbnail. When getView inflates a new cell it sets up the cell's GalleryImageView from the
 * bitmap directory: page index, file count, read index, border, paint and bitmaps per page. On
 * every call it then sizes the cell from the thumbnail's aspect ratio and hands the item to the
 * view. Cell height is always a third of 95% of the screen height.
 */
package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.page.BitmapDirectory;

/**
 * GalleryBitmapAdapter. Adapter used to display bitmaps in a gallery.
 *
 */
public final class GalleryBitmapAdapter extends BaseAdapter {
  /**
   * Default gallery ratio.
   */
  private static final double DEFAUT_GALLERY_RATIO = 2./3.;

  /**
   * Image view used.
   */
  private ChallengerImageView parent;
  /**
   * Layout inflater.
   */
  private LayoutInflater inflater;
  /**
   * Read index.
   */
  private int readIndex;

  /**
   * Build a new instance.
   * @param context Context to use.
   * @param view {@link ChallengerImageView} to use to get image and configuration from.
   */
  public GalleryBitmapAdapter(final Context context, final ChallengerImageView view) {
    // Source of the page count, the thumbnails, the border, the paint and the screen height.
    this.parent = view;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Clear adapter resources.
   */
  public void clear() {
    // Nothing to clear.
  }

  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getCount()
   */
  public int getCount() {
    // Positions run from 0 to this count minus one, and getItem checks against that range.
    return parent.getPageCount();
  }

  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getItem(int)
   */
  public Object getItem(final int position) {
    final Object result;
    
    final int count = getCount();
    
    // Out-of-range positions, or an empty document, give null instead of calling getMini.
    if ((count > 0) && (position >=0) && (position < count)) {
      result = parent.getMini(position);
    } else {
      result = null;
    }

    return result;
  }
  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getItemId(int)
   */
  public long getItemId(final int position) {
    // The position doubles as the id, so ids are stable only while the page order stays the same.
    return position;
  }

  /**
   * setReadIndex.
   * @param readIndex new {@link #readIndex} value.
   */
  public void setReadIndex(final int readIndex) {
    // Only reaches cells inflated after this call, because getView passes readIndex to a view only
    // when it inflates it.
    this.readIndex = readIndex;
  }

  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  public View getView(final int position,
                      View convertView,
                      final ViewGroup parent) {
    final ViewHolder holder;
    
    if (convertView == null) {
      // A new cell is inflated only when the gallery has no view to recycle, and the holder is
      // kept as its tag.
      convertView = inflater.inflate(R.layout.goto_page_thumbnail,
                                     null);
      holder = new ViewHolder();
      holder.image = (GalleryImageView)convertView.findViewById(R.id.goto_page_thumbnail);
      holder.image.setBorder(this.parent.getBorder());
      final BitmapDirectory bitmapDirectory = this.parent.getBitmapPerPage().getBitmapDirectory();
      // The gallery position is a display index. It is turned into a file page here, which
      // GalleryImageView uses for its label and read test.
      final int page = bitmapDirectory.getIndexForPage(position);
      final int pageCount = bitmapDirectory.getFileCount();
      holder.image.setIndex(position);
      holder.image.setPage(page);
      holder.image.setPageCount(pageCount);
      holder.image.setReadIndex(readIndex);
      holder.image.setPaint(this.parent.getPaint());
      final float bitmapPerPageCount = bitmapDirectory.getBitmapPerPage(position);
      holder.image.setPagePerRow(bitmapPerPageCount);
      // Integer steps run in order: a 1280 px screen gives 1280*95/100 = 1216, then /3 = 405 px.
      final int galleryHeight = this.parent.getScreenHeight() * 95 / 100 / 3;
      convertView.setLayoutParams(new Gallery.LayoutParams((int)(galleryHeight * DEFAUT_GALLERY_RATIO),
                                                           galleryHeight));
      // A first size at the default 2:3 ratio; it is replaced below once the thumbnail is known.
      holder.image.setViewSize((int)(galleryHeight * DEFAUT_GALLERY_RATIO), galleryHeight);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder)convertView.getTag();
    }

    final DrawableItem mini = (DrawableItem)getItem(position);

    if (mini != null) {
      // The same height formula as above, worked out again so recycled cells get it too.
      final int galleryHeight = this.parent.getScreenHeight() * 95 / 100 / 3;

      final double miniBitmapRatio;
      if (!mini.isVirtual()) {
        final int defaultGalleryWidth = (int)(galleryHeight * DEFAUT_GALLERY_RATIO);
        final int miniWidth = mini.getWidth(defaultGalleryWidth,
                                            galleryHeight,
                                            ScrollingOrientation.HORIZONTAL);
        final int miniHeight = mini.getHeight(defaultGalleryWidth,
                                              galleryHeight,
                                              ScrollingOrientation.HORIZONTAL);
        // A width/height ratio below 0.5 is raised to 0.5. A 100x300 thumbnail (0.33) therefore
        // gets a 202 px wide cell at 405 px height, not 135.
        miniBitmapRatio = Math.max(0.5,
                                   miniWidth / (double)miniHeight);
      } else {
        // Virtual items have no bitmap of their own, so they get the default ratio.
        miniBitmapRatio = DEFAUT_GALLERY_RATIO;
      }

      final int galleryWidth = (int)(galleryHeight * miniBitmapRatio);

      convertView.setLayoutParams(new Gallery.LayoutParams(galleryWidth,
                                                           galleryHeight));
      // setViewSize must come before setDrawableItem, because the scale matrix is built from the
      // view size.
      holder.image.setViewSize(galleryWidth, galleryHeight);
      if (!mini.isVirtual()) {
        holder.image.setDrawableItem(mini);
      } else {
        // A virtual item is not drawn; the view shows its empty grey fill and the label.
        holder.image.setDrawableItem(null);
      }
    } else {
      holder.image.setDrawableItem(null);
    }

    return convertView;
  }

  /**
   * Kept as the cell's tag so a recycled view does not need findViewById again.
   */
  private static final class ViewHolder {
    private GalleryImageView image;
  }
}
