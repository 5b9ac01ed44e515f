/*
 * Stands in for J7Zip's SevenZip.MyRandomAccessFile: the archive file that Handler.Open reads.
 */
package SevenZip;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class MyRandomAccessFile extends RandomAccessFile {

	public MyRandomAccessFile(String filename, String mode) throws FileNotFoundException {
		super(filename, mode);
	}
}
