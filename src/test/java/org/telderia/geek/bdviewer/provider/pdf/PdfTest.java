package org.telderia.geek.bdviewer.provider.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes a one-page PDF of 200x300 points whose lower half is a blue box. */
	static File writePdf(File file) throws Exception {
		String content = "0 0 1 rg 0 0 200 150 re f";
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] /Contents 4 0 R >>",
			"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
		}
		return file;
	}

	@Test
	public void drawsThePageOfARealPdf() throws Exception {
		Pdf pdf = new Pdf(RuntimeEnvironment.getApplication(), writePdf(folder.newFile("a.pdf")).getPath());
		assertEquals(1, pdf.countPages());
		PointF size = pdf.getPageSize(0);
		assertEquals(200f, size.x, 0.5f);
		assertEquals(300f, size.y, 0.5f);
		Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		pdf.drawPage(bitmap, 0, 200, 300, 200, 300);
		assertEquals(Color.BLUE, bitmap.getPixel(100, 250));
		assertEquals(Color.WHITE, bitmap.getPixel(100, 50));
		pdf.close();
		assertFalse(pdf.isOpened());
	}

	@Test(expected = Exception.class)
	public void refusesAFileThatIsNoPdf() throws Exception {
		new Pdf(RuntimeEnvironment.getApplication(), folder.newFile("broken.pdf").getPath());
	}
}
