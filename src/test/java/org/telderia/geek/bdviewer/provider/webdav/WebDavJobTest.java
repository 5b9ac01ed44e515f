/*
 * Drives the WebDAV provider end to end under Robolectric, against a real Apache httpd with
 * mod_dav, configured for each test in a temporary folder. Setup picks a free port and creates a
 * Basic-auth user file with htpasswd. It then writes a minimal httpd.conf that loads only the
 * modules needed and protects the document root, launches apache2 without detaching, and polls
 * until the port accepts connections. Teardown destroys the process and waits for it to exit.
 * Tests cover opening a comic and adding a library.
 */
package org.telderia.geek.bdviewer.provider.webdav;

import static org.junit.Assert.assertEquals;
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
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.WebDavFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.RemoteJob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

/** A comic opened from a WebDAV server, and a library added from one, against Debian's Apache httpd with mod_dav on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class WebDavJobTest {
	/**
	 * Position of WebDAV, passed to both openOther and addLibrary.
	 */
	private static final int WEBDAV = 0;
	/**
	 * Prefix of the module files. For example, dav_fs becomes
	 * /usr/lib/apache2/modules/mod_dav_fs.so.
	 */
	private static final String MODULES = "/usr/lib/apache2/modules/mod_";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process httpd;
	private int port;
	private File root;

	/** httpd (in a session of its own) on 127.0.0.1 and a free port, serving comics over WebDAV to "reader" (password "secret"). */
	@Before
	public void startHttpd() throws Exception {
		final File server = folder.newFolder("httpd");
		root = folder.newFolder("root");
		// Binding port 0 asks the OS for a free port, which is read and then released for httpd.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		final File users = new File(server, "users");
		// -b takes the password from the command line and -c creates the file. A non-zero exit
		// fails setup at once.
		assertEquals(0, new ProcessBuilder("htpasswd", "-bc", users.getPath(), "reader", "secret").start().waitFor());
		// Listen binds httpd to loopback only, on the chosen port, and ServerName gives it a fixed
		// name.
		final StringBuilder conf = new StringBuilder("ServerName localhost\nListen 127.0.0.1:").append(port).append('\n');
		// Relative names such as httpd.pid, error.log and davlock resolve against ServerRoot, the
		// temporary server folder. mod_dav_fs needs DavLockDB for its locks.
		conf.append("ServerRoot ").append(server).append("\nPidFile httpd.pid\nErrorLog error.log\nDavLockDB davlock\n");
		// mpm_event is the processing module httpd needs. The authn, authz and auth_basic modules
		// check the Basic login, and dav with dav_fs serves the tree.
		for (final String module : new String[] { "mpm_event", "authz_core", "authz_user", "authn_core", "authn_file", "auth_basic", "dav",
				"dav_fs" }) {
			conf.append("LoadModule ").append(module).append("_module ").append(MODULES).append(module).append(".so\n");
		}
		// Dav On makes the whole document root a WebDAV share. "Require valid-user" admits any
		// user in the user file.
		conf.append("DocumentRoot ").append(root).append("\n<Directory ").append(root).append(">\nDav On\nAuthType Basic\nAuthName dav\n");
		conf.append("AuthUserFile ").append(users).append("\nRequire valid-user\n</Directory>\n");
		final File config = new File(server, "httpd.conf");
		Files.write(config.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
		// -DNO_DETACH keeps apache2 in the foreground, so this Process is the server and destroy
		// stops it. Output goes to a file rather than a pipe that nothing reads.
		httpd = new ProcessBuilder("apache2", "-f", config.getPath(), "-DNO_DETACH").redirectErrorStream(true)
				.redirectOutput(new File(server, "out")).start();
		// The server counts as ready once a TCP connection to the port succeeds.
		TestApp.waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (final Exception e) {
				return false;
			}
		});
	}

	@After
	public void stopHttpd() throws Exception {
		httpd.destroy();
		// Waiting for exit lets the port and open files be released before the folder rule deletes
		// the folder.
		httpd.waitFor();
	}

	/**
	 * Fills the four WebDAV fields with the test user and returns the same dialog, so calls can be
	 * chained.
	 */
	private Dialog typed(final Dialog dialog) {
		RemoteJob.type(dialog, R.id.webdav_hostname, "127.0.0.1", R.id.webdav_port, String.valueOf(port), R.id.webdav_login, "reader",
				R.id.webdav_password, "secret");
		return dialog;
	}

	@Test
	public void opensAComicFromAServer() throws Exception {
		final File comic = TestApp.cbz(new File(root, "comics/Tintin/Tintin 01.cbz"), 3);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final Dialog dialog = typed(RemoteJob.openOther(viewer, WEBDAV));
		final ShadowActivity.IntentForResult started = RemoteJob.connect(viewer, dialog, R.id.webdav_connect);
		final WebDavDialog browser = RemoteJob.browse(WebDavDialog.class, started.intent);
		final Intent result = RemoteJob.pick(browser, "comics", "Tintin", "Tintin 01.cbz");
		// The result is the path within the server, with no host or port.
		assertEquals("/comics/Tintin/Tintin 01.cbz", result.getStringExtra("RESULT_PATH"));

		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, result);
		RemoteJob.opened(viewer, comic, Provider.Type.WEBDAV);
	}

	@Test
	public void addsALibraryFromAServer() throws Exception {
		TestApp.cbz(new File(root, "comics/Tintin/Tintin 01.cbz"), 2);
		TestApp.cbz(new File(root, "comics/Tintin/Tintin 02.cbz"), 2);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final LibraryList libraryList = RemoteJob.addLibrary(viewer, WEBDAV);
		final ShadowActivity.IntentForResult started = RemoteJob.connect(libraryList, typed(ShadowDialog.getLatestDialog()),
				R.id.webdav_connect);
		final Intent result = RemoteJob.pick(RemoteJob.browse(WebDavFolderDialog.class, started.intent), "comics");

		// Picking the comics folder should find both archives, hence the count of 2.
		final Library library = RemoteJob.scanned(libraryList, started, result, 2);
		assertEquals(Provider.Type.WEBDAV, library.getProviderType());
		// Only a prefix is checked, so a trailing slash after the folder name still passes.
		assertTrue(library.getPath(), library.getPath().startsWith("/comics"));
	}
}
