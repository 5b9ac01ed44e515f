package org.telderia.geek.bdviewer.gui.option;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

/**
 * AbstractOptionPreferenceFragment.
 * 
 */
@SuppressLint("NewApi")
public abstract class AbstractOptionPreferenceFragment extends PreferenceFragment {
  /** Screen hierarchy. */
  private PreferenceScreen hierarchy;
  /** Property provider. */
  private PropertyProvider provider;
  /** Option environment. */
  private OptionEnvironment environment;
  /** Option Mode. */
  private OptionAdvanceMode optionMode;

  /**
   * getPropertyProvider.
   * 
   * @return PropertyProvider
   */
  private synchronized PropertyProvider getPropertyProvider() {
    // Created on first use and kept for the life of the fragment.
    if (this.provider == null) {
      final SharedPreferences sharedPreferences = Preference.getPreference(getActivity());
      this.provider = PropertyProviderFactory.getProvider(sharedPreferences);
    }
    return this.provider;
  }

  /**
   * Get environment.
   * 
   * @return OptionEnvironment
   */
  private synchronized OptionEnvironment getEnvironment() {
    // Computed once per fragment. The temporary file id wins over the current file id. A name
    // ending in ".epub", in any case, gives BOOKS; any other name gives COMICS; no file at all
    // gives ALL.
    if (this.environment == null) {
      final SharedPreferences sharedPreferences = Preference.getPreference(getActivity());
      String currentFileName = sharedPreferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
      if (currentFileName == null) {
        currentFileName = sharedPreferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
      }
      if (currentFileName != null) {
        if (currentFileName.toLowerCase().endsWith(".epub")) { //$NON-NLS-1$
          this.environment = OptionEnvironment.BOOKS;
        } else {
          this.environment = OptionEnvironment.COMICS;
        }

      } else {
        this.environment = OptionEnvironment.ALL;
      }
    }
    return this.environment;
  }

  /**
   * Get option mode.
   * 
   * @return OptionAdvanceMode
   */
  private synchronized OptionAdvanceMode getOptionMode() {
    // Read once and cached, so a later change of the stored flag takes effect only in a new
    // fragment instance.
    if (this.optionMode == null) {
      final SharedPreferences sharedPreferences = Preference.getPreference(getActivity());
      final boolean value = sharedPreferences.getBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE,
          OptionAdvanceMode.DEFAULT.isAdvance());
      // If the lookup throws, the default mode is used instead.
      try {
        this.optionMode = OptionAdvanceMode.get(value);
      } catch (final Exception e) {
        this.optionMode = OptionAdvanceMode.DEFAULT;
      }
    }
    return this.optionMode;
  }

  /**
   * Enhanced mode. Stores the toggle button state as advanced option mode.
   * 
   * @param v
   *          View.
   */
  public void enhancedMode(@SuppressWarnings("unused") final View v) {
    // The view must be a ToggleButton. commit writes the flag synchronously.
    final ToggleButton tb = (ToggleButton) v;
    final SharedPreferences sharedPreferences = Preference.getPreference(getActivity());
    final SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, tb.isChecked());
    editor.commit();
  }

  /**
   * Check if option is concerned by current option environment.
   * 
   * @param optionEnvironment
   *          Option environment.
   * @return boolean
   */
  private boolean matchEnvironment(final OptionEnvironment optionEnvironment) {
    final OptionEnvironment environmentTmp = getEnvironment();
    // ALL on either side matches every option.
    return environmentTmp == optionEnvironment || environmentTmp == OptionEnvironment.ALL
        || optionEnvironment == OptionEnvironment.ALL;
  }

  /**
   * Check if option is concerned by current option mode.
   * 
   * @param optionMode
   *          Current option advanced mode.
   * @return boolean
   */
  private boolean matchOptionMode(final OptionAdvanceMode optionMode) {
    final OptionAdvanceMode optionModeTmp = getOptionMode();
    // Advanced mode shows every option; any other mode shows only options declared with that exact
    // mode.
    return optionModeTmp == optionMode || optionModeTmp == OptionAdvanceMode.ADVANCED;
  }

  /**
   * Constructor.
   */
  public AbstractOptionPreferenceFragment() {
    super();
  }

  /** {@inheritDoc} */
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The preference file name is set before the screen is built, so every preference created
    // below persists into it.
    getPreferenceManager().setSharedPreferencesName("BDViewer"); //$NON-NLS-1$
    this.setPreferenceScreen(getHierarchy());
  }

  /**
   * Create preference hierarchy.
   * 
   * @return Screen hierarchy
   */
  abstract PreferenceScreen createPreferenceHierarchy();

  /**
   * Create preference group.
   * 
   * @param titleId
   *          Option title.
   * @param summaryId
   *          Option summary.
   * @param optionEnvironment
   *          Current option environment.
   * @param optionMode
   *          Current option mode.
   * @return PreferenceScreen
   */
  protected PreferenceScreen createGroup(final int titleId, final int summaryId,
      final OptionEnvironment optionEnvironment, final OptionAdvanceMode optionMode) {
    // Returns null when the environment or mode filter rejects the group.
    PreferenceScreen groupPreference = null;
    if (matchEnvironment(optionEnvironment) && matchOptionMode(optionMode)) {
      groupPreference = getPreferenceManager().createPreferenceScreen(getActivity());
      groupPreference.setTitle(titleId);
      groupPreference.setSummary(summaryId);
    }
    return groupPreference;
  }

  /**
   * Create action option.
   * 
   * @param groupPreference
   *          PreferenceGroup.
   * @param titleId
   *          Option title.
   * @param summaryId
   *          Option summary.
   * @param optionEnvironment
   *          Current option environment.
   * @param optionMode
   *          Current option mode.
   * @param todo
   *          Runnable
   */
  protected void createActionOption(final PreferenceGroup groupPreference, final int titleId, final int summaryId,
      final OptionEnvironment optionEnvironment, final OptionAdvanceMode optionMode, final Runnable todo) {
    if (matchEnvironment(optionEnvironment) && matchOptionMode(optionMode)) {
      final PreferenceScreen preference = getPreferenceManager().createPreferenceScreen(getActivity());
      preference.setTitle(titleId);
      preference.setSummary(summaryId);
      preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        /** {@inheritDoc} */
        @Override
        public boolean onPreferenceClick(final android.preference.Preference preference) {
          todo.run();
          return true;
        }
      });
      groupPreference.addPreference(preference);
    }
  }

  /**
   * Create action option.
   * 
   * @param groupPreference
   *          PreferenceGroup.
   * @param title
   *          Option title.
   * @param summary
   *          Option summary.
   * @param optionEnvironment
   *          Current option environment.
   * @param optionMode
   *          Current option mode.
   * @param todo
   *          Runnable
   */
  protected void createActionOption(final PreferenceGroup groupPreference, final String title, final String summary,
      final OptionEnvironment optionEnvironment, final OptionAdvanceMode optionMode, final Runnable todo) {
    // Same as the resource-id version, but with literal title and summary text.
    if (matchEnvironment(optionEnvironment) && matchOptionMode(optionMode)) {
      final PreferenceScreen preference = getPreferenceManager().createPreferenceScreen(getActivity());
      preference.setTitle(title);
      preference.setSummary(summary);
      preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        /** {@inheritDoc} */
        @Override
        public boolean onPreferenceClick(final android.preference.Preference preference) {
          todo.run();
          return true;
        }
      });
      groupPreference.addPreference(preference);
    }
  }

  /**
   * createStringListOption.
   * 
   * @param groupPreference
   *          Option group.
   * @param titleId
   *          ID of option title.
   * @param summaryId
   *          ID of option summary.
   * @param optionValues
   *          List of option values.
   * @param optionDefaultValue
   *          Optiondefautl value.
   * @param property
   *          PRoperty.
   * @param optionEnvironment
   *          Current option environment.
   * @param optionMode
   *          Current option mode.
   */
  protected void createStringListOption(final PreferenceGroup groupPreference, final int titleId, final int summaryId,
      final Enum<?>[] optionValues, final Enum<?> optionDefaultValue, final String property,
      final OptionEnvironment optionEnvironment, final OptionAdvanceMode optionMode) {
    // Delegates with no concurrent property, so every value is offered.
    createStringListOption(groupPreference, titleId, summaryId, optionValues, optionDefaultValue, property, null, null,
        optionEnvironment, optionMode);
  }

  /**
   * createStringListOption.
   * 
   * @param groupPreference
   *          Option group.
   * @param titleId
   *          ID of option title.
   * @param summaryId
   *          ID of option summary.
   * @param optionValues
   *          List of option values.
   * @param optionDefaultValue
   *          Optiondefautl value.
   * @param property
   *          PRoperty.
   * @param concurrentProperty
   *          If option is concurrent with annother.
   * @param concurrentValidValue
   *          Valid valued for concurrent property if current option is similar to concurrent option (can be null).
   * @param optionEnvironment
   *          Current option environment.
   * @param optionMode
   *          Current option mode.
   */
  protected void createStringListOption(final PreferenceGroup groupPreference, final int titleId, final int summaryId,
      final Enum<?>[] optionValues, final Enum<?> optionDefaultValue, final String property,
      final String concurrentProperty, final Enum<?> concurrentValidValue, final OptionEnvironment optionEnvironment,
      final OptionAdvanceMode optionMode) {
    if (matchEnvironment(optionEnvironment) && matchOptionMode(optionMode)) {
      final ListPreference listPreference;
      // A concurrent option restarts the activity when its dialog is confirmed, so the linked list
      // is rebuilt with the new exclusion. Overriding the transition before and after suppresses
      // the animations, and FORWARD_RESULT passes the result target on to the new activity.
      if (concurrentProperty != null) {
        listPreference = new ListPreference(getActivity()) {
          /** {@inheritDoc} */
          @Override
          protected void onDialogClosed(final boolean positiveResult) {
            if (positiveResult) {
              final Activity activity = getActivity();
              final Intent intent = activity.getIntent();
              activity.overridePendingTransition(0, 0);
              intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
              activity.startActivity(intent);
              activity.finish();
              activity.overridePendingTransition(0, 0);
            }
            // Called in both cases, so the chosen value is still stored.
            super.onDialogClosed(positiveResult);
          }
        };
      } else {
        listPreference = new ListPreference(getActivity());
      }

      listPreference.setTitle(titleId);
      listPreference.setSummary(summaryId);
      String toExclude = null;
      if (concurrentProperty != null) {
        // The value currently stored for the concurrent property is hidden from this list.
        toExclude = getPropertyProvider().getString(concurrentProperty, null);
      }

      final List<String> entryToPersist = new ArrayList<String>();
      final List<String> entryToDisplay = new ArrayList<String>();
      for (final Enum<?> optionValue : optionValues) {
        final String name = optionValue.name();
        // Every value is kept except the one held by the concurrent property, unless it equals
        // concurrentValidValue. For example, with "A" stored and values A, B, C, only B and C are
        // offered; with concurrentValidValue A, all three are offered.
        if (toExclude == null || !toExclude.equals(name)
            || (concurrentValidValue != null && concurrentValidValue.name().equals(name))) {
          entryToPersist.add(name);
          entryToDisplay.add(optionValue.toString());
        }
      }
      // Enum names are persisted and toString labels are shown. Both lists come from the same
      // loop, so their indices line up.
      listPreference.setEntryValues(entryToPersist.toArray(new String[0]));
      listPreference.setEntries(entryToDisplay.toArray(new String[0]));

      final PropertyProvider provider = getPropertyProvider();
      // The default is the stored value if present, otherwise the enum default's name, so
      // optionDefaultValue must not be null.
      final String defaultValue = provider.getString(property, optionDefaultValue.name());
      listPreference.setDefaultValue(defaultValue);
      listPreference.setKey(property);
      groupPreference.addPreference(listPreference);
    }
  }

  /**
   * 
   * createLongListOption.
   * 
   * @param <T>
   *          Type of enum.
   * @param groupPreference
   *          Option group.
   * @param titleId
   *          ID of option title.
   * @param summaryId
   *          ID of option summary.
   * @param optionValues
   *          List of option values.
   * @param enumProvider
   *          Provider for values to inject in persisted properties.
   * @param property
   *          PRoperty.
   * @param optionEnvironment
   *          Current option environment.
   * @param optionMode
   *          Current option mode.
   */
  protected <T extends Enum<T>> void createLongListOption(final PreferenceGroup groupPreference, final int titleId,
      final int summaryId, final T[] optionValues, final LongPreferenceProvider<T> enumProvider, final String property,
      final OptionEnvironment optionEnvironment, final OptionAdvanceMode optionMode) {
    if (matchEnvironment(optionEnvironment) && matchOptionMode(optionMode)) {
      // Entry values are decimal long strings, which ListLongPreference parses back with
      // Long.valueOf.
      final ListPreference listPreference = new ListLongPreference(getActivity());
      listPreference.setTitle(titleId);
      listPreference.setSummary(summaryId);
      final List<String> entryToPersist = new ArrayList<String>();
      final List<String> entryToDisplay = new ArrayList<String>();
      for (final T optionValue : optionValues) {
        entryToPersist.add(Long.toString(enumProvider.getLong(optionValue)));
        entryToDisplay.add(optionValue.toString());
      }
      listPreference.setEntryValues(entryToPersist.toArray(new String[0]));
      listPreference.setEntries(entryToDisplay.toArray(new String[0]));

      final PropertyProvider provider = getPropertyProvider();
      final long defaultValue = provider.getLong(property, enumProvider.getDefault());
      // Passed as a boxed Long, which ListLongPreference.onSetInitialValue casts directly.
      listPreference.setDefaultValue(defaultValue);
      listPreference.setKey(property);
      groupPreference.addPreference(listPreference);
    }

  }

  /**
   * 
   * createFloatListOption.
   * 
   * @param groupPreference
   *          Option group.
   * @param titleId
   *          ID of option title.
   * @param summaryId
   *          ID of option summary.
   * @param optionValues
   *          List of option values.
   * @param enumProvider
   *          Provider for values to inject in persisted properties.
   * @param property
   *          PRoperty.
   * @param optionEnvironment
   *          Current option environment.
   * @param optionMode
   *          Current option mode.
   * @param <T>
   *          Type of enum.
   */
  protected <T extends Enum<T>> void createFloatListOption(final PreferenceGroup groupPreference, final int titleId,
      final int summaryId, final T[] optionValues, final FloatPreferenceProvider<T> enumProvider,
      final String property, final OptionEnvironment optionEnvironment, final OptionAdvanceMode optionMode) {
    if (matchEnvironment(optionEnvironment) && matchOptionMode(optionMode)) {
      final ListPreference listPreference = new ListFloatPreference(getActivity());
      listPreference.setTitle(titleId);
      listPreference.setSummary(summaryId);
      final List<String> entryToPersist = new ArrayList<String>();
      final List<String> entryToDisplay = new ArrayList<String>();
      for (final T optionValue : optionValues) {
        // Entries are written with Float.toString, for example 1.5f as "1.5", so persistString can
        // parse them back.
        entryToPersist.add(Float.toString(enumProvider.getFloat(optionValue)));
        entryToDisplay.add(optionValue.toString());
      }
      listPreference.setEntryValues(entryToPersist.toArray(new String[0]));
      listPreference.setEntries(entryToDisplay.toArray(new String[0]));

      final PropertyProvider provider = getPropertyProvider();
      final float defaultValue = provider.getFloat(property, enumProvider.getDefault());
      // Passed as a boxed Float. ListFloatPreference reads it back through toString.
      listPreference.setDefaultValue(defaultValue);
      listPreference.setKey(property);
      groupPreference.addPreference(listPreference);
    }

  }

  /**
   * createBooleanOption.
   * 
   * @param groupPreference
   *          Option group.
   * @param titleId
   *          ID of option title.
   * @param summaryId
   *          ID of option summary.
   * @param defaultOptionValue
   *          Optiondefautl value.
   * @param property
   *          Property.
   * @param optionEnvironment
   *          Current option environment.
   * @param optionMode
   *          Current option mode.
   */
  protected void createBooleanOption(final PreferenceGroup groupPreference, final int titleId, final int summaryId,
      final boolean defaultOptionValue, final String property, final OptionEnvironment optionEnvironment,
      final OptionAdvanceMode optionMode) {
    // No activity restart and no extra action.
    createBooleanOption(groupPreference, titleId, summaryId, defaultOptionValue, property, false, optionEnvironment,
        optionMode, null);
  }

  /**
   * createBooleanOption.
   * 
   * @param groupPreference
   *          Option group.
   * @param titleId
   *          ID of option title.
   * @param summaryId
   *          ID of option summary.
   * @param defaultOptionValue
   *          Optiondefautl value.
   * @param property
   *          PRoperty.
   * @param restartActivity
   *          restart activity.
   * @param optionEnvironment
   *          Current option environment.
   * @param optionMode
   *          Current option mode.
   * @param todo
   *          Runnable
   */
  protected void createBooleanOption(final PreferenceGroup groupPreference, final int titleId, final int summaryId,
      final boolean defaultOptionValue, final String property, final boolean restartActivity,
      final OptionEnvironment optionEnvironment, final OptionAdvanceMode optionMode, final Runnable todo) {
    if (matchEnvironment(optionEnvironment) && matchOptionMode(optionMode)) {
      final CheckBoxPreference checkBoxPreference = new CheckBoxPreference(getActivity());
      checkBoxPreference.setTitle(titleId);
      checkBoxPreference.setSummary(summaryId);
      final PropertyProvider provider = getPropertyProvider();
      final boolean defaultValue = provider.getBoolean(property, defaultOptionValue);
      checkBoxPreference.setDefaultValue(defaultValue);
      checkBoxPreference.setKey(property);
      if (restartActivity) {
        checkBoxPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
          /** {@inheritDoc} */
          @Override
          public boolean onPreferenceChange(final android.preference.Preference preference, final Object newValue) {
            final PreferenceActivity activity = (PreferenceActivity) getActivity();
            final Intent intent = activity.getIntent();
            activity.overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            activity.finish();
            activity.overridePendingTransition(0, 0);
            if (todo != null) {
              todo.run();
            }
            return true;
          }
        });
      } else {
        checkBoxPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
          /** {@inheritDoc} */
          @Override
          public boolean onPreferenceClick(final android.preference.Preference preference) {
            if (todo != null) {
              todo.run();
            }
            return true;
          }
        });
      }
      groupPreference.addPreference(checkBoxPreference);
    }
  }

  /**
   * Get hierarchy.
   * 
   * @return PreferenceScreen
   */
  protected synchronized PreferenceScreen getHierarchy() {
    // Built once per fragment and reused by later calls.
    if (this.hierarchy == null) {
      this.hierarchy = createPreferenceHierarchy();
    }

    return this.hierarchy;
  }

  /**
   * List preference persisting its value as a float.
   */
  protected static class ListFloatPreference extends ListPreference {
    /**
     * Constructor.
     * 
     * @param context
     *          Context.
     */
    public ListFloatPreference(final Context context) {
      super(context);
    }

    /**
     * Constructor.
     * 
     * @param context
     *          Context.
     * @param attrs
     *          AttributeSet.
     */
    public ListFloatPreference(final Context context, final AttributeSet attrs) {
      super(context, attrs);
    }

    /**
     * getPersistedString.
     * 
     * @param defaultReturnValue
     *          String.
     * 
     * @return String
     */
    @Override
    protected String getPersistedString(final String defaultReturnValue) {
      // getPersistedFloat always returns a float, so I need to convert it to String
      return String.valueOf(getPersistedFloat(-1f));
    }

    /**
     * Persist string.
     * 
     * @param value
     *          String value.
     * @return boolean
     */
    @Override
    protected boolean persistString(final String value) {
      // The value must parse as a float, or Float.valueOf throws NumberFormatException. Entry
      // values come from Float.toString.
      return persistFloat(Float.valueOf(value));
    }

    /** {@inheritDoc} */
    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object currentValue) {
      // A missing default becomes -1. When restoring, the stored float wins and the default is
      // only a fallback. Otherwise the default is set and persisted through persistString.
      Object value = currentValue;
      if (value == null) {
        value = -1f;
      }
      if (value != null) {
        if (restoreValue) {
          final float fValue = getPersistedFloat(Float.valueOf(value.toString()));
          // saving string
          setValue(Float.toString(fValue));
        } else {
          setValue(value.toString());
        }
      }
    }

  }

  /**
   * List preference persisting its value as a long.
   */
  protected static class ListLongPreference extends ListPreference {
    /**
     * Constructor.
     * 
     * @param context
     *          Context.
     */
    public ListLongPreference(final Context context) {
      super(context);
    }

    /**
     * Constructor.
     * 
     * @param context
     *          Context.
     * @param attrs
     *          AttributeSet.
     */
    public ListLongPreference(final Context context, final AttributeSet attrs) {
      super(context, attrs);
    }

    /** {@inheritDoc} */
    @Override
    protected String getPersistedString(final String defaultReturnValue) {
      // getPersistedLong always returns a Long, so I need to convert it to String
      return String.valueOf(getPersistedLong(-1L));
    }

    /** {@inheritDoc} */
    @Override
    protected boolean persistString(final String value) {
      // The value must parse as a long, or Long.valueOf throws NumberFormatException.
      return persistLong(Long.valueOf(value));
    }

    /** {@inheritDoc} */
    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object currentValue) {
      // The default must be a Long, because the restore branch casts it; an Integer would throw
      // ClassCastException. A missing default becomes -1.
      Object value = currentValue;
      if (value == null) {
        value = -1L;
      }
      if (restoreValue) {
        final long lValue = getPersistedLong((Long) value);
        // saving string
        setValue(Long.toString(lValue));
      } else {
        setValue(value.toString());
      }
    }

  }

}
