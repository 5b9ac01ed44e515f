/*
 * Stands in for J7Zip's SevenZip.Archive.IInArchive (listing only).
 */
package SevenZip.Archive;

import java.io.IOException;

import SevenZip.MyRandomAccessFile;

public interface IInArchive {

	/**
	 * Reads the archive's entry list.
	 * @return 0 when it is a 7z archive, 1 when it is not.
	 */
	int Open(MyRandomAccessFile stream) throws IOException;

	int size();

	SevenZipEntry getEntry(int index);
}
