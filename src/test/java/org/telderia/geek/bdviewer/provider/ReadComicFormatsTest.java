/*
 * Checks that the viewer opens CBR, CB7, CBT, PDF and folder-of-PNG comics handed to it as the
 * file browser's result, and that each page shows its expected colour when drawn. The test files
 * are built in this class: rar and block write a stored RAR by hand, pdf writes a minimal PDF with
 * an xref table, tar uses commons-compress, and the 7z case runs the external 7zz tool. One
 * further test checks that a missing file keeps the open comic, while a file with no readable page
 * unloads it. NATIVE graphics mode lets TestApp.draw produce real pixels to compare.
 */
package org.telderia.geek.bdviewer.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/** A CBR, CB7, CBT, PDF or folder of images picked in the file browser, read in the viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadComicFormatsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ChallengerViewer viewer;

	@Before
	public void startTheApp() throws Exception {
		TestApp.preferences();
		// Each test starts from a launched viewer whose current view exists, so pick has somewhere
		// to land.
		viewer = TestApp.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		TestApp.waitFor(() -> viewer.getCurrentView() != null);
	}

	@Test
	public void readsACbr() throws Exception {
		assertReads(rar(new File(folder.getRoot(), "Spirou 01.cbr"), 3), 3, 0);
	}

	@Test
	public void readsACb7() throws Exception {
		final File pages = folder.newFolder("pages");
		writePages(pages, 3);
		final File comic = new File(folder.getRoot(), "Spirou 02.cb7");
		// 7zz must be on the PATH; it runs inside the pages folder and archives ".", so the PNGs
		// sit at the top of the archive. The exit code 0 is checked before reading.
		final Process process = new ProcessBuilder("7zz", "a", "-t7z", comic.getPath(), ".").directory(pages).inheritIO().start();
		assertEquals(0, process.waitFor());
		assertReads(comic, 3, 0);
	}

	@Test
	public void readsACbt() throws Exception {
		final File comic = new File(folder.getRoot(), "Spirou 03.cbt");
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(comic))) {
			for (int i = 0; i < 3; i++) {
				final byte[] png = TestApp.png(60, 80, TestApp.COLORS[i]);
				// Entries are named Spirou/01.png and so on; the size is set before
				// putArchiveEntry because a tar header carries it ahead of the data.
				final TarArchiveEntry entry = new TarArchiveEntry(String.format("Spirou/%02d.png", i + 1));
				entry.setSize(png.length);
				tar.putArchiveEntry(entry);
				tar.write(png);
				tar.closeArchiveEntry();
			}
		}
		assertReads(comic, 3, 0);
	}

	@Test
	public void readsAPdf() throws Exception {
		// Three colour strings give a three-page PDF, opened at page 0.
		assertReads(pdf(new File(folder.getRoot(), "Spirou 04.pdf"), "1 0 0", "0 1 0", "0 0 1"), 3, 0);
	}

	@Test
	public void readsAFolderOfImagesFromThePagePicked() throws Exception {
		final File pages = folder.newFolder("Spirou 05");
		writePages(pages, 3);
		// Picking 02.png must open the whole folder at page index 1, so pages 1 and 2 are checked.
		assertReads(new File(pages, "02.png"), 3, 1);
	}

	@Test
	public void keepsTheComicForAMissingFileAndShowsHomeForAFileWithNoPage() throws Exception {
		final File comic = TestApp.cbz(new File(folder.getRoot(), "Spirou 06.cbz"), 1);
		assertReads(comic, 1, 0);
		// gone.cbz is never created; after the wait, the comic opened before must still be loaded.
		pick(new File(folder.getRoot(), "gone.cbz"));
		TestApp.waitFor(() -> true);
		assertTrue(viewer.getCurrentView().isDocumentLoaded());
		final File text = new File(folder.getRoot(), "notes.cbz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(text))) {
			zip.putNextEntry(new ZipEntry("notes.txt"));
			zip.write("no page".getBytes(StandardCharsets.US_ASCII));
		}
		// Each bad file follows a fresh opening of the one-page comic: a zip holding only text, a
		// RAR with no page block, and a non-PDF. The cast passes a null array to the varargs
		// instead of an array holding null.
		for (final File file : new File[] { text, rar(new File(folder.getRoot(), "empty.cbr"), 0), pdf(folder.newFile("broken.pdf"), (String[]) null) }) {
			assertReads(comic, 1, 0);
			pick(file);
			final View view = viewer.getCurrentView().getView();
			// The view is captured before the wait, so the check is that the old view's parent
			// gained a second child while the document unloaded.
			TestApp.waitFor(() -> !viewer.getCurrentView().isDocumentLoaded() && ((ViewGroup) view.getParent()).getChildCount() > 1);
		}
	}

	/** Hands the file to the viewer as the file browser does, and checks the pages shown: page i has colour COLORS[i]. */
	private void assertReads(final File file, final int pages, final int firstPage) throws Exception {
		pick(file);
		TestApp.shown(viewer, () -> ((ChallengerImageView) viewer.getCurrentView()).getPageCount() == pages);
		final ChallengerImageView view = (ChallengerImageView) viewer.getCurrentView();
		// Pages before firstPage are not checked; the opened page is drawn as is, and later pages
		// are reached with setCurrentPage(page, false).
		for (int page = firstPage; page < pages; page++) {
			if (page != firstPage) {
				view.setCurrentPage(page, false);
			}
			assertShows(view.getView(), TestApp.COLORS[page]);
		}
	}

	private void pick(final File file) {
		// The viewer reads the path and the FILE provider name from these extras when handling
		// REQUEST_OPEN_FILE with RESULT_OK.
		final Intent result = new Intent().putExtra(ProviderEntryDialog.RESULT_PATH, file.getPath()).putExtra(ProviderEntryDialog.DIALOG_PROVIDER,
				Provider.Type.FILE.name());
		viewer.onActivityResult(ChallengerViewer.REQUEST_OPEN_FILE, Activity.RESULT_OK, result);
	}

	private static void assertShows(final View view, final int color) throws Exception {
		// Samples the pixel at x = y = width / 2 and retries the drawing until it has the expected
		// colour.
		TestApp.waitFor(() -> TestApp.draw(view).getPixel(view.getWidth() / 2, view.getWidth() / 2) == color);
	}

	private static void writePages(final File folder, final int pages) throws IOException {
		for (int i = 0; i < pages; i++) {
			// Zero-padded names 01.png, 02.png sort in page order; page i is given COLORS[i], so
			// pages cannot exceed the length of COLORS.
			Files.write(new File(folder, String.format("%02d.png", i + 1)).toPath(), TestApp.png(60, 80, TestApp.COLORS[i]));
		}
	}

	/** Writes a RAR 4.x archive of PNG pages, stored (method 0x30), as junrar reads it; no page at all when pages is 0. */
	private static File rar(final File file, final int pages) throws IOException {
		// The fixed seven-byte signature comes first, followed by a block of type 0x73 whose
		// fields are six zero bytes.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		block(out, 0x73, 0, new byte[6]);
		for (int i = 0; i < pages; i++) {
			final byte[] png = TestApp.png(60, 80, TestApp.COLORS[i]);
			final byte[] name = String.format("%02d.png", i + 1).getBytes(StandardCharsets.US_ASCII);
			final CRC32 crc = new CRC32();
			crc.update(png);
			final ByteArrayOutputStream fields = new ByteArrayOutputStream();
			final DataOutputStream data = new DataOutputStream(fields);
			// DataOutputStream writes big-endian, so every int and short is byte-reversed to land
			// little-endian; both sizes are png.length because the data is stored as is.
			data.writeInt(Integer.reverseBytes(png.length));
			data.writeInt(Integer.reverseBytes(png.length));
			data.writeByte(0);
			// The long CRC32 is cast to int, keeping its low 32 bits, and written as the page's
			// checksum.
			data.writeInt(Integer.reverseBytes((int) crc.getValue()));
			data.writeInt(Integer.reverseBytes(0x5A210000));
			data.writeByte(20);
			data.writeByte(0x30);
			// The name length field comes before the fixed fields end; the name bytes themselves
			// follow them.
			data.writeShort(Short.reverseBytes((short) name.length));
			data.writeInt(Integer.reverseBytes(0x20));
			data.write(name);
			// Each page's bytes follow its block header directly, uncompressed.
			block(out, 0x74, 0x8000, fields.toByteArray());
			out.write(png);
		}
		// A closing block with no fields ends the archive; with pages 0, the file holds only the
		// signature, the first block and this one.
		block(out, 0x7B, 0x4000, new byte[0]);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	/** A RAR block header: CRC (low 16 bits of the CRC32 of the rest), type, flags, size, then the fields. */
	private static void block(final ByteArrayOutputStream out, final int type, final int flags, final byte[] fields) {
		// head holds the type, two flag bytes, two size bytes and the fields. The size stored is
		// head.length + 2, which counts the two CRC bytes written in front: six field bytes give a
		// head of 11 and a size of 13.
		final byte[] head = new byte[5 + fields.length];
		head[0] = (byte) type;
		head[1] = (byte) flags;
		head[2] = (byte) (flags >> 8);
		head[3] = (byte) (head.length + 2);
		head[4] = (byte) ((head.length + 2) >> 8);
		System.arraycopy(fields, 0, head, 5, fields.length);
		final CRC32 crc = new CRC32();
		crc.update(head);
		// ByteArrayOutputStream.write(int) keeps only the low byte, so these two calls write the
		// CRC32's low 16 bits, low byte first.
		out.write((int) crc.getValue());
		out.write((int) crc.getValue() >> 8);
		out.write(head, 0, head.length);
	}

	/** Writes a PDF whose page i (200x300 points) is filled with the RGB colour colors[i]; not a PDF at all when colors is null. */
	private static File pdf(final File file, final String... colors) throws IOException {
		// A null colour array writes plain text, so the reader meets a file that is not a PDF.
		if (colors == null) {
			Files.write(file.toPath(), "no pdf".getBytes(StandardCharsets.US_ASCII));
			return file;
		}
		final int count = colors.length;
		// Object 1 is the catalog and object 2 the page tree; page i uses objects 3+2i for the
		// page and 4+2i for its content, each at array index number minus one. For example, three
		// colours give 8 objects, with pages 3, 5 and 7.
		final String[] objects = new String[2 + 2 * count];
		final StringBuilder kids = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// The content sets the fill colour with rg, then fills a 200x300 rectangle covering
			// the whole MediaBox.
			final String content = colors[i] + " rg 0 0 200 300 re f";
			objects[2 + 2 * i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] /Contents " + (4 + 2 * i) + " 0 R >>";
			// /Length is the character count, which equals the byte count because the content is
			// ASCII.
			objects[3 + 2 * i] = "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
			kids.append(3 + 2 * i).append(" 0 R ");
		}
		objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>";
		final StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// The xref has one entry per object plus free entry 0. Each offset is pdf.length() taken
		// before its object is appended, which counts bytes correctly because everything is ASCII.
		final StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// start is the byte offset of the xref table, which startxref must point to.
		final int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		Files.write(file.toPath(), pdf.toString().getBytes(StandardCharsets.US_ASCII));
		return file;
	}
}
