/*
 * Stands in for J7Zip's SevenZip.Archive.SevenZip.Handler: lists a 7z archive through commons-compress SevenZFile.
 */
package SevenZip.Archive.SevenZip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import SevenZip.MyRandomAccessFile;
import SevenZip.Archive.IInArchive;
import SevenZip.Archive.SevenZipEntry;

public class Handler implements IInArchive {

	private final List<SevenZipEntry> entries = new ArrayList<SevenZipEntry>();

	@Override
	public int Open(MyRandomAccessFile stream) throws IOException {
		byte[] signature = new byte[6];
		if (!SevenZFile.matches(signature, stream.read(signature))) {
			return 1;
		}
		stream.seek(0);
		entries.clear();
		try (SevenZFile file = SevenZFile.builder().setSeekableByteChannel(stream.getChannel()).get()) {
			for (SevenZArchiveEntry entry : file.getEntries()) {
				entries.add(new SevenZipEntry(entry.getName(), entry.getSize(), entry.isDirectory()));
			}
		}
		return 0;
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public SevenZipEntry getEntry(int index) {
		return entries.get(index);
	}
}
