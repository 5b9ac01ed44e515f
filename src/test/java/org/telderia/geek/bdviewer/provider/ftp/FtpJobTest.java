/*
 * Opens a comic and adds a library from an Apache FtpServer bound to loopback on a port chosen at
 * start, and checks that the FTP dialog is prefilled from the last connection. Each test writes
 * archives into the user's home folder, opens the FTP connection dialog through RemoteJob, types
 * host, port and login, connects, and picks in the browser. The result then goes to the viewer or
 * to the library list. The server starts before each test and stops after it, so every test has
 * its own port and home.
 */
package org.telderia.geek.bdviewer.provider.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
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
import org.telderia.geek.bdviewer.library.gui.provider.FtpFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.RemoteJob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

/** A comic opened from an FTP server, and a library added from one, against Apache FtpServer on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class FtpJobTest {
	/**
	 * The position of the FTP entry in the home screen's open-other and add-library lists, passed
	 * to clickOnItem.
	 */
	private static final int FTP = 3;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FtpServer server;
	/**
	 * Read only after the server starts, because port 0 lets the system choose it.
	 */
	private int port;
	private File home;

	/** An FTP server on 127.0.0.1 and a free port, with one user "reader" (password "secret") at home in a folder of comics. */
	@Before
	public void startServer() throws Exception {
		home = folder.newFolder("home");
		final FtpServerFactory factory = new FtpServerFactory();
		final ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// 0 asks for any free port, so runs never clash on a fixed one.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		final BaseUser user = new BaseUser();
		user.setName("reader");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// Holds the single user whose login the server checks.
		final org.apache.ftpserver.ftplet.UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
		// The listener's actual port is known only once the server has started.
		port = ((DefaultFtpServer) server).getListener("default").getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void opensAComicFromAServer() throws Exception {
		final File comic = TestApp.cbz(new File(home, "comics/Tintin/Tintin 01.cbz"), 3);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		// The host field may carry the folder to start in
		final Dialog dialog = RemoteJob.openOther(viewer, FTP);
		// Because the host field names comics, the browser opens there and only two taps remain.
		RemoteJob.type(dialog, R.id.ftp_hostname, "127.0.0.1/comics", R.id.ftp_port, String.valueOf(port), R.id.ftp_login, "reader",
				R.id.ftp_password, "secret");
		final ShadowActivity.IntentForResult started = RemoteJob.connect(viewer, dialog, R.id.ftp_connect);
		final FtpDialog browser = RemoteJob.browse(FtpDialog.class, started.intent);
		final Intent result = RemoteJob.pick(browser, "Tintin", "Tintin 01.cbz");
		// The path is absolute from the home folder and includes the folder typed in the host
		// field.
		assertEquals("/comics/Tintin/Tintin 01.cbz", result.getStringExtra("RESULT_PATH"));

		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, result);
		RemoteJob.opened(viewer, comic, Provider.Type.FTP);

		// The next FTP dialog shows the server and the folder of the comic
		final Dialog again = RemoteJob.openOther(viewer, FTP);
		// The host now ends with the comic's own folder, comics/Tintin, rather than the folder
		// typed; port and login are kept.
		assertEquals(Arrays.asList("127.0.0.1/comics/Tintin", String.valueOf(port), "reader"), Arrays.asList(
				((TextView) again.findViewById(R.id.ftp_hostname)).getText().toString(),
				((TextView) again.findViewById(R.id.ftp_port)).getText().toString(),
				((TextView) again.findViewById(R.id.ftp_login)).getText().toString()));
	}

	@Test
	public void addsALibraryFromAServer() throws Exception {
		TestApp.cbz(new File(home, "comics/Tintin/Tintin 01.cbz"), 2);
		TestApp.cbz(new File(home, "comics/Tintin/Tintin 02.cbz"), 2);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final LibraryList libraryList = RemoteJob.addLibrary(viewer, FTP);
		// The connection dialog addLibrary waited for is the latest dialog shown.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		RemoteJob.type(dialog, R.id.ftp_hostname, "127.0.0.1", R.id.ftp_port, String.valueOf(port), R.id.ftp_login, "reader",
				R.id.ftp_password, "secret");
		// Started from the library list, which is the screen that receives the browser's result.
		final ShadowActivity.IntentForResult started = RemoteJob.connect(libraryList, dialog, R.id.ftp_connect);
		final Intent result = RemoteJob.pick(RemoteJob.browse(FtpFolderDialog.class, started.intent), "comics");

		final Library library = RemoteJob.scanned(libraryList, started, result, 2);
		assertEquals(Provider.Type.FTP, library.getProviderType());
		// Only the end of the stored path is asserted: it must be the picked folder, comics.
		assertTrue(library.getPath(), library.getPath().endsWith("/comics"));
	}
}
