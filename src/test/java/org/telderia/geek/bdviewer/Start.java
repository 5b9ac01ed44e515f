package org.telderia.geek.bdviewer;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.telderia.geek.bdviewer.provider.dlna.driver.CustomAndroidUpnpServiceImpl;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

/**
 * The start (not a test of the normal run: surefire picks only *Test classes). Starts ChallengerViewer as Android does, from the
 * launcher or with a VIEW intent for the file in -Dstart.file, lets the main looper run, prints what each window shows and saves
 * target/start.png:  mvn test -Dtest=Start [-Dstart.file=comic.cbz]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Accepts the disclaimer first, so the first-run wizard does not cover the screen shot.
		TestApp.preferences();
		// Android binds the app's UPnP service when the viewer asks for it (its media server shares -Dchallenger.upnp.root, if given)
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), CustomAndroidUpnpServiceImpl.class),
				Robolectric.buildService(CustomAndroidUpnpServiceImpl.class).create().get().onBind(null));
		// Unset or empty start.file starts the app as the launcher does; otherwise a VIEW intent
		// for the file made absolute.
		final String file = System.getProperty("start.file", "");
		final Intent intent = file.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
		final View decor = TestApp.start(intent).get().getWindow().getDecorView();
		// The screen takes the decor view's size once, after setup; any window reaching beyond it
		// is clipped.
		final Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// About 3 seconds of real time, 50 ms of looper per turn, with sleeps so the app's
		// background threads go on. Each turn draws a frame because Robolectric never draws
		// windows by itself.
		for (final long end = System.currentTimeMillis() + 3000L; System.currentTimeMillis() < end; Thread.sleep(50L)) {
			ShadowLooper.idleMainLooper(50L, TimeUnit.MILLISECONDS);
			frame(screen, false);
		}
		// Only this last frame prints the view trees, so the printout matches the saved picture.
		frame(screen, true);
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot target/start.png");
	}

	/** Draws every window on the screen, as Android's frames do (the app's start view goes on from its first draw). */
	private static void frame(final Bitmap screen, final boolean print) {
		final Canvas canvas = new Canvas(screen);
		final WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (final String name : windows.getViewRootNames()) {
			final View root = windows.getRootView(name);
			final int[] at = new int[2];
			// Each window is drawn at its place on the screen; later windows in the list (dialogs)
			// paint over earlier ones.
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
			if (print) {
				System.out.println("window " + name);
				print(root, "  ");
			}
		}
	}

	/** Prints the shown texts and the app's own views of the tree. */
	private static void print(final View view, final String indent) {
		// GONE and INVISIBLE views are skipped with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view.getClass().getName().startsWith("org.telderia")) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
