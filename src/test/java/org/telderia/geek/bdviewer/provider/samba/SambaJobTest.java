/*
 * Drives the Samba provider end to end under Robolectric, against a real smbd process started for
 * each test from a generated smb.conf in a temporary folder. Setup picks a free port and writes
 * the configuration. It then registers the current OS user in a private password database with
 * pdbedit, launches smbd in the foreground, and polls until the port accepts connections. Teardown
 * destroys the process. Tests type host, port, login and password into the Samba dialog, then
 * browse and pick. They cover opening a comic, scanning a library and a refused logon.
 */
package org.telderia.geek.bdviewer.provider.samba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.SambaFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.RemoteJob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

/** A comic opened from a Samba share, and a library added from one, against Debian's smbd on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class SambaJobTest {
	/**
	 * Position of the Samba item, passed to both openOther and addLibrary.
	 */
	private static final int SAMBA = 1;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process smbd;
	private int port;
	/**
	 * pdbedit adds Samba entries only for existing system accounts, so the test uses the account
	 * that runs it.
	 */
	private final String login = System.getProperty("user.name");
	private File share;

	/** smbd (in the foreground, in a session of its own) speaking SMB1 (jcifs 1.3) on 127.0.0.1 and a free port, one user with the password "secret", one share "comics". */
	@Before
	public void startSmbd() throws Exception {
		final File root = folder.newFolder("smbd");
		share = folder.newFolder("share");
		// Binding port 0 asks the OS for a free port, which is read and then released for smbd.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// "server min protocol = NT1" and "ntlm auth = yes" are what let an SMB1 client log on
		// with NTLM.
		final StringBuilder conf = new StringBuilder("[global]\nserver role = standalone server\nserver min protocol = NT1\nntlm auth = yes\n");
		conf.append("smb ports = ").append(port).append("\ninterfaces = 127.0.0.1\nbind interfaces only = yes\ndisable netbios = yes\n");
		conf.append("load printers = no\nprintcap name = /dev/null\nlog file = ").append(root).append("/log\n");
		conf.append("passdb backend = tdbsam:").append(root).append("/passdb.tdb\n");
		// Every directory smbd writes to is moved under the temporary root, each named with
		// underscores for spaces. For example, "lock directory" becomes lock_directory. This way
		// the daemon needs no system paths.
		for (final String dir : new String[] { "private dir", "lock directory", "state directory", "cache directory", "pid directory",
				"ncalrpc dir" }) {
			conf.append(dir).append(" = ").append(new File(root, dir.replace(' ', '_'))).append('\n');
			new File(root, dir.replace(' ', '_')).mkdir();
		}
		// The read-only share named comics maps to the folder the tests fill.
		conf.append("[comics]\npath = ").append(share).append("\nread only = yes\n");
		final File config = new File(root, "smb.conf");
		Files.write(config.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
		// -t reads the password from standard input, given twice: once as the new password and
		// once as confirmation. pdbedit's output is kept so a non-zero exit explains itself in the
		// assertion message.
		final Process pdbedit = new ProcessBuilder("pdbedit", "-s", config.getPath(), "-a", "-u", login, "-t").redirectErrorStream(true).start();
		pdbedit.getOutputStream().write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
		// Closing stdin ends the input, so pdbedit does not wait for more.
		pdbedit.getOutputStream().close();
		final String said = new String(pdbedit.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(said, 0, pdbedit.waitFor());
		// -F keeps smbd in the foreground, so this Process is the daemon itself and destroy stops
		// it. Output goes to a file, not to a pipe that nothing reads.
		smbd = new ProcessBuilder("smbd", "-s", config.getPath(), "-F").redirectErrorStream(true)
				.redirectOutput(new File(root, "out")).start();
		// The daemon counts as ready once a TCP connection to the port succeeds.
		TestApp.waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (final Exception e) {
				return false;
			}
		});
	}

	@After
	public void stopSmbd() {
		// smbd is still null if setup failed before launching it.
		if (smbd != null) {
			smbd.destroy();
		}
	}

	/**
	 * Fills the four Samba fields with the given password and returns the same dialog, so calls
	 * can be chained.
	 */
	private Dialog typed(final Dialog dialog, final String password) {
		RemoteJob.type(dialog, R.id.samba_hostname, "127.0.0.1", R.id.samba_port, String.valueOf(port), R.id.samba_login, login,
				R.id.samba_password, password);
		return dialog;
	}

	@Test
	public void opensAComicFromAShare() throws Exception {
		// The comic sits in a subfolder, so the pick goes share, then folder, then file.
		final File comic = TestApp.cbz(new File(share, "Tintin/Tintin 01.cbz"), 3);
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final Dialog dialog = typed(RemoteJob.openOther(viewer, SAMBA), "secret");
		final ShadowActivity.IntentForResult started = RemoteJob.connect(viewer, dialog, R.id.samba_connect);
		final SambaDialog browser = RemoteJob.browse(SambaDialog.class, started.intent);
		final Intent result = RemoteJob.pick(browser, "comics/", "Tintin/", "Tintin 01.cbz");
		// The result path carries the port followed by the share path. For example, it ends in
		// port + "/comics/Tintin/Tintin 01.cbz".
		assertTrue(result.getStringExtra("RESULT_PATH").endsWith(port + "/comics/Tintin/Tintin 01.cbz"));

		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, result);
		RemoteJob.opened(viewer, comic, Provider.Type.SAMBA);
		// The port typed into the dialog is kept in the preferences.
		assertEquals(String.valueOf(port), preferences.getString(SambaProvider.SAMBA_PROPERTY_PORT, null));
	}

	@Test
	public void addsALibraryFromAShare() throws Exception {
		TestApp.cbz(new File(share, "Tintin/Tintin 01.cbz"), 2);
		TestApp.cbz(new File(share, "Tintin/Tintin 02.cbz"), 2);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final LibraryList libraryList = RemoteJob.addLibrary(viewer, SAMBA);
		// The add-library flow opens its own Samba dialog, which is taken as the latest dialog and
		// then filled in.
		final ShadowActivity.IntentForResult started = RemoteJob.connect(libraryList, typed(ShadowDialog.getLatestDialog(), "secret"),
				R.id.samba_connect);
		final SambaFolderDialog browser = RemoteJob.browse(SambaFolderDialog.class, started.intent);
		final Intent result = RemoteJob.pick(browser, "comics/");

		// Picking the share as the library should find both archives, hence the count of 2.
		final Library library = RemoteJob.scanned(libraryList, started, result, 2);
		assertEquals(Provider.Type.SAMBA, library.getProviderType());
		assertTrue(library.getPath().endsWith(port + "/comics/"));
	}

	@Test
	public void aWrongPasswordListsNothingAndSaysWhy() throws Exception {
		TestApp.cbz(new File(share, "Tintin/Tintin 01.cbz"), 1);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final Dialog dialog = typed(RemoteJob.openOther(viewer, SAMBA), "wrong");
		final SambaDialog browser = RemoteJob.browse(SambaDialog.class, RemoteJob.connect(viewer, dialog, R.id.samba_connect).intent);
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The server's logon failure text reaches the toast.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Logon failure"));
		// The share never appears in the browser's listing.
		assertFalse(RemoteJob.listed(browser).contains("comics/"));
	}
}
