/*
 * Robolectric tests that drive the viewer's SFTP flows end to end against an Apache MINA SSHD
 * server on loopback, whose SFTP root is a temporary folder of comic archives. A fresh server is
 * started before each test and stopped after it. The RemoteJob helpers open the connection dialog,
 * type the address and credentials, press connect, browse the started activity and pick entries;
 * the picked result then goes back to the activity that asked for it. Two tests cover success:
 * opening a comic and adding a library. Two check that a changed host key or an empty host field
 * ends in a toast and an empty listing.
 */
package org.telderia.geek.bdviewer.provider.sftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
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
import org.telderia.geek.bdviewer.library.gui.provider.SFtpFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.RemoteJob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

/** A comic opened from an SFTP server, and a library added from one, against Apache MINA SSHD on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class SFtpJobTest {
	/**
	 * Selector handed to RemoteJob.openOther and RemoteJob.addLibrary; every test passes this same
	 * value.
	 */
	private static final int SFTP = 2;

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards, so comics and host key
	 * files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reassigned by serve, so stopServer stops whichever instance was started last, including the
	 * one restarted in opensAComicFromAServer.
	 */
	private SshServer server;
	private File home;

	/** An SFTP server on 127.0.0.1 and a free port, with one user "reader" (password "secret") at home in a folder of comics. */
	@Before
	public void startServer() throws Exception {
		// Host key files go in the folder's root, beside home rather than inside it, so they never
		// show up in SFTP listings.
		home = folder.newFolder("home");
		// Port 0 lets the system pick a free port; tests read the bound port back through
		// server.getPort().
		serve(0, "host.key");
	}

	/** Starts the server on the port (0 for a free one) with the host key kept in the named file. */
	private void serve(final int port, final String hostKey) throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		// The provider reuses the key kept in this file, or generates one there if the file does
		// not exist. A new file name therefore means a new host key.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(folder.getRoot().toPath().resolve(hostKey)));
		server.setPasswordAuthenticator((user, password, session) -> "reader".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// SFTP path "/" maps to home, so a file created at home/comics/x.cbz is seen by clients as
		// /comics/x.cbz.
		server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop(true);
	}

	private Dialog typed(final Dialog dialog, final String host) {
		// The port field gets the port the server actually bound, not the 0 it was started with.
		RemoteJob.type(dialog, R.id.sftp_hostname, host, R.id.sftp_port, String.valueOf(server.getPort()), R.id.sftp_login, "reader",
				R.id.sftp_password, "secret");
		return dialog;
	}

	@Test
	public void opensAComicFromAServer() throws Exception {
		final File comic = TestApp.cbz(new File(home, "comics/Tintin/Tintin 01.cbz"), 3);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final Dialog dialog = typed(RemoteJob.openOther(viewer, SFTP), "127.0.0.1");
		final ShadowActivity.IntentForResult started = RemoteJob.connect(viewer, dialog, R.id.sftp_connect);
		final SFtpDialog browser = RemoteJob.browse(SFtpDialog.class, started.intent);
		final Intent result = RemoteJob.pick(browser, "comics", "Tintin", "Tintin 01.cbz");
		// The path is relative to the server root (home), not to the local temporary folder.
		assertEquals("/comics/Tintin/Tintin 01.cbz", result.getStringExtra("RESULT_PATH"));

		// Hands the picked path back to the viewer as if the browser activity had finished with
		// RESULT_OK.
		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, result);
		RemoteJob.opened(viewer, comic, Provider.Type.SFTP);
		// Each listing and download closes its connection
		TestApp.waitFor(() -> server.getActiveSessions().isEmpty());

		// The same address now shows another host key: the browser lists nothing and says why
		final int port = server.getPort();
		// The restart keeps the same address and port, so only the host key differs from the first
		// connection.
		server.stop(true);
		serve(port, "other.key");
		// Clears earlier toasts so that the wait below reacts only to a toast from this connection
		// attempt.
		ShadowToast.reset();
		final SFtpDialog refused = RemoteJob.browse(SFtpDialog.class,
				RemoteJob.connect(viewer, typed(RemoteJob.openOther(viewer, SFTP), "127.0.0.1"), R.id.sftp_connect).intent);
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to get sftp file"));
		// An empty string means the browser shows no entries.
		assertEquals("", RemoteJob.listed(refused));
	}

	@Test
	public void addsALibraryFromAServer() throws Exception {
		TestApp.cbz(new File(home, "comics/Tintin/Tintin 01.cbz"), 2);
		TestApp.cbz(new File(home, "comics/Tintin/Tintin 02.cbz"), 2);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final LibraryList libraryList = RemoteJob.addLibrary(viewer, SFTP);
		final ShadowActivity.IntentForResult started = RemoteJob.connect(libraryList, typed(ShadowDialog.getLatestDialog(), "127.0.0.1"),
				R.id.sftp_connect);
		final Intent result = RemoteJob.pick(RemoteJob.browse(SFtpFolderDialog.class, started.intent), "comics");

		// Expects two entries from the scan, matching the two archives created above.
		final Library library = RemoteJob.scanned(libraryList, started, result, 2);
		assertEquals(Provider.Type.SFTP, library.getProviderType());
		// The picked folder "comics" is stored relative to the server root.
		assertEquals("/comics", library.getPath());
	}

	@Test
	public void anEmptyHostFieldListsNothingAndSaysWhy() throws Exception {
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		// The empty host is still typed and connected; the failure only appears once the browser
		// tries to list.
		final Dialog dialog = typed(RemoteJob.openOther(viewer, SFTP), "");
		final SFtpDialog browser = RemoteJob.browse(SFtpDialog.class, RemoteJob.connect(viewer, dialog, R.id.sftp_connect).intent);
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to get sftp file"));
		assertEquals("", RemoteJob.listed(browser));
	}
}
