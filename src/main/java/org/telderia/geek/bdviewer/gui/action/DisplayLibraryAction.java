/*
 * Opens the comic library from a user action. It reads the display-mode preference to choose both
 * the layout set on the activity and the library activity to launch. With the matching preference
 * it adds the ids of the comic and collection shown in the current view as intent extras. It then
 * starts that activity for a result under REQUEST_OPEN_FILE. Movement events and stop do nothing,
 * so all the work happens in one start call.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.ChallengerView;
import org.telderia.geek.bdviewer.gui.option.LibraryDefaultSelection;
import org.telderia.geek.bdviewer.gui.option.LibraryDisplay;
import org.telderia.geek.bdviewer.library.LibraryCollectionGridDialog;
import org.telderia.geek.bdviewer.library.LibraryDialog;
import org.telderia.geek.bdviewer.library.LibraryFolderViewGridDialog;

public final class DisplayLibraryAction extends AbstractAction
{
  /**
   * Activity whose content view is replaced here; it also launches the library and receives its
   * result.
   */
  private final ChallengerViewer activity;
  private final String name;
  
  public DisplayLibraryAction(ChallengerViewer activity)
  {
    super();
    this.activity = activity;
    // The label is resolved once, at construction, from the application context's string
    // resources.
    this.name = ChallengerViewer.getContext().getString(R.string.action_display_library);
  }
  
  @Override
  public String getName()
  {
    return name;
  }
  
  @Override
  public void addMovement(MotionEvent event)
  {}
  
  @Override
  public void start()
  {
    final SharedPreferences preference = Preference.getPreference(activity);
    
    // Pick the library view matching the display mode preference
    String displayMode = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE,LibraryDisplay.DEFAULT.name());
    // Enum.valueOf throws for a null or unmatched stored name, and the catch turns either case
    // into LibraryDisplay.DEFAULT instead of letting the exception escape start.
    LibraryDisplay libraryDisplay;
    try 
    {
      libraryDisplay = LibraryDisplay.valueOf(displayMode);
    }
    catch(Exception e)
    {
      libraryDisplay = LibraryDisplay.DEFAULT;
    }
    Intent openLibraryIntent = null;
    // GRID and FOLDER share the grid layout and differ only in the activity they launch. The
    // layout is set on the current activity before the library is started.
    switch(libraryDisplay)
    {
      case LIST:
      {
        activity.setContentView(R.layout.library);
        openLibraryIntent = new Intent(activity,LibraryDialog.class);
        break;
      }
      case GRID:
      {
        activity.setContentView(R.layout.library_grid);
        openLibraryIntent = new Intent(activity,LibraryCollectionGridDialog.class);
        break;
      }
      case FOLDER:
      {
        activity.setContentView(R.layout.library_grid);
        openLibraryIntent = new Intent(activity,LibraryFolderViewGridDialog.class);
        break;
      }
    }
    
    // Optionally preselect the current comic and collection
    String defaultSelectionName = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_DEFAULT_SELECTION,LibraryDefaultSelection.DEFAULT.name());
    // Parsed the same way as the display mode: an unknown or null stored name falls back to
    // LibraryDefaultSelection.DEFAULT.
    LibraryDefaultSelection defaultSelection;
    try
    {
      defaultSelection = LibraryDefaultSelection.valueOf(defaultSelectionName);
    }
    catch(Exception e)
    {
      defaultSelection = LibraryDefaultSelection.DEFAULT;
    }
    // Extras are added only with SELECT_CURRENT and a non-null current view, and -1 is treated as
    // no id. For example, comic 42 with collection -1 puts only "comic" = 42.
    if(defaultSelection == LibraryDefaultSelection.SELECT_CURRENT)
    {
      final ChallengerView challengerView = activity.getCurrentView();
      if(challengerView!=null)
      {
        final long currentComicId       = challengerView.getCurrentComicId();
        final long currentCollectionId  = challengerView.getCurrentCollectionId();
        if(currentComicId!=-1)
        {
          openLibraryIntent.putExtra("comic", currentComicId);
        }
        if(currentCollectionId!=-1)
        {
          openLibraryIntent.putExtra("collection", currentCollectionId);
        }
      }
    }
    // Show the library
    activity.startActivityForResult(openLibraryIntent, ChallengerViewer.REQUEST_OPEN_FILE);
  }
  
  @Override
  public void stop()
  {}
  
  @Override
  public ID getId()
  {
    return ID.DISPLAY_LIBRARY_ACTION;
  }
}
