/*
 * Builds the About screen entirely in code. It stacks the application name with its version,
 * library, collection and comic counts when the library database helper exists, and a button that
 * opens DocumentationDialog, all inside a vertical layout wrapped in a ScrollView.
 */
package org.telderia.geek.bdviewer.gui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * About screen: version, library figures and a link to the documentation.
 */
public class AboutDialog extends CustomActivity {

	private static final Logger LOG = LoggerBuilder.getLogger(AboutDialog.class.getName());

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Starts empty so the title line still shows the application name when the package lookup
		// fails.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			LOG.error("Unable to read the version.", e);
		}
		// versionName can be null in a package's info, so a null is printed as nothing.
		addText(layout, getString(R.string.app_name) + " " + (version != null ? version : ""));
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		// The counts are shown only when a library database helper instance is available.
		// Otherwise those three lines are left out.
		if (dbHelper != null) {
			addText(layout, "Libraries: " + dbHelper.getLibraryCount());
			addText(layout, "Collections: " + dbHelper.getCollectionCount());
			addText(layout, "Comics: " + dbHelper.getComicCount(false));
		}
		final Button documentation = new Button(this);
		documentation.setText("Documentation");
		documentation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(AboutDialog.this, DocumentationDialog.class));
			}
		});
		layout.addView(documentation);
		// The ScrollView keeps the button reachable on small screens or in landscape, where the
		// text lines may not fit.
		final ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);
	}

	/**
	 * Every text line gets 10 px of padding on each side and is appended in call order.
	 */
	private void addText(final LinearLayout layout, final String text) {
		final TextView textView = new TextView(this);
		textView.setText(text);
		textView.setPadding(10, 10, 10, 10);
		layout.addView(textView);
	}

	/**
	 * Answers false to the CustomActivity hook of this name for this screen.
	 */
	@Override
	protected boolean isOverlayedTitle() {
		return false;
	}
}
