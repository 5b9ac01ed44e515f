/*
 * Activity that finishes as soon as it is created and returns RESULT_OK with its own launching
 * intent. That intent is filled from stored preferences with the result path, the provider name
 * and the compressed archive path. It also receives whatever properties the resolved provider
 * saves into it. The provider type is parsed from the stored name and falls back to
 * Provider.Type.DEFAULT.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.CustomActivity;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

public final class LoadOtherComicIssueActivity extends CustomActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    SharedPreferences preferences = Preference.getPreference(this);
    String nextPath = preferences.getString("RESULT_PATH", null);
    String providerName = preferences.getString("DIALOG_PROVIDER",null);
    String compressedArchivePath = preferences.getString("COMPRESSED_ARCHIVE_PATH", null);
    
    Provider.Type type;
    try
    {
      // valueOf throws both when the preference is absent (null) and when the name matches no
      // type; the catch handles both.
      type = Provider.Type.valueOf(providerName);
    }
    catch(Exception e)
    {
      type = Provider.Type.DEFAULT;
    }
    Provider provider = ProviderFactory.getProvider(type);
    
    Intent intent = this.getIntent();
    // The provider writes into the same intent before the three stored values are added, so these
    // keys overwrite any the provider may have set.
    provider.saveProperties(preferences, intent);
    intent.putExtra("RESULT_PATH", nextPath);
    intent.putExtra("DIALOG_PROVIDER",providerName);
    intent.putExtra("COMPRESSED_ARCHIVE_PATH", compressedArchivePath);
    
    this.setResult(RESULT_OK,intent);
    finish();
  }

  @Override
  protected boolean isOverlayedTitle()
  {
    return false;
  }
}
