/*
 * Stands in for J7Zip's SevenZip.Archive.SevenZipEntry: one listed entry of a 7z archive.
 */
package SevenZip.Archive;

public class SevenZipEntry {

	private final String name;
	private final long size;
	private final boolean directory;

	public SevenZipEntry(String name, long size, boolean directory) {
		this.name = name;
		this.size = size;
		this.directory = directory;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return directory;
	}
}
