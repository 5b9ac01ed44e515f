/*
 * Helpers for EPUB files: detecting them by extension, stripping that extension, opening them
 * lazily with epublib, and extracting a cover bitmap. getBook feeds getCover, which first looks
 * for the guide's cover page and otherwise uses the book's cover image resource. With a cover
 * page, it parses the XHTML with Jsoup, resolves each img reference through epublib or, failing
 * that, directly in the zip archive, and keeps the decoded image with the most pixels.
 */
package org.telderia.geek.bdviewer.provider;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Guide;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.util.IOUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class BookFileManager
{
	private final static Logger LOG = LoggerBuilder.getLogger(BookFileManager.class.getName());
	public static final String EPUB_EXTENSION = ".epub";
	private final static String PARENT_PATH_PREFIX = "../";

	/**
	 * Returns null for a null entry, a missing local path, or any read error, which is logged.
	 */
	public final static Book getBook(ProviderEntry entry)
	{
		Book book = null;
		if(entry != null)
		{
			EpubReader epubReader = new EpubReader();
			String localPath = entry.getLocalPath();
			if (localPath != null)
			{
				try
				{
					ZipFile zipFile = new ZipFile(new File(localPath));
					book = epubReader.readEpubLazy(zipFile, "UTF-8");
				}
				catch(Exception e)
				{
					LOG.error("Error while reading epub:" + localPath, e);
				}
			}
		}
		return book;
	}

	/**
	 * Case-insensitive match that keeps the original casing: "Tome1.EPUB" gives "Tome1". Names
	 * without the extension, and null, are returned unchanged.
	 */
	public final static String getNameWithoutExtension(String entryName)
	{
		String nameWithoutExtension = entryName;
		if (entryName != null)
		{
			String tmp = entryName.toLowerCase();
			if (tmp.endsWith(EPUB_EXTENSION))
			{
				int index = tmp.lastIndexOf(EPUB_EXTENSION);
				if (index != -1)
				{
					nameWithoutExtension = entryName.substring(0, index);
				}
			}
		}
		return nameWithoutExtension;
	}

	/**
	 * Checks only the name's ending, case-insensitively; the file's content is not inspected.
	 */
	public final static boolean isSupported(ProviderEntry entry)
	{
		boolean supported = false;
		if(entry != null)
		{
			String name = entry.getName();
			if (name != null)
			{
				name = name.toLowerCase();
				supported = name.endsWith(EPUB_EXTENSION);
			}
		}
		return supported;
	}

	public final static Bitmap getCover(ProviderEntry entry)
	{
		Bitmap cover = null;		
		Book book = getBook(entry);
		if (book != null)
		{
			Guide guide = book.getGuide();
			Resource coverPage = guide.getCoverPage();
			if (coverPage == null)
			{
				// If there is no cover page, get cover image
				coverPage = book.getCoverImage();
				if (coverPage != null)
				{
					// Get cover image
					byte[] imageData;
					try
					{
						imageData = coverPage.getData();
						if (imageData != null && imageData.length > 0)
						{
							cover = BitmapDecoderHelper.decodeByteArray(imageData, 0, imageData.length, null);							
						}
					}
					catch(IOException e)
					{
						LOG.error("Unable to get epub cover data of:" + entry.getLocalPath(), e);
					}
				}
			}
			else
			{
				try
				{
					// The page bytes are turned into text with the platform default charset before
					// Jsoup parses them.
					String coverPageData = new String(coverPage.getData());
					Document doc = Jsoup.parse(coverPageData);
					Elements imgElements = doc.select("img");
					if (imgElements != null && imgElements.size() > 0)
					{
						long bitmapSize = 0L;

						// There may have more than one image so take the biggest !
						for(Element element : imgElements)
						{
							String attrValue = null;
							// Tries the reference in this order: src, then xlink:href, then href.
							// Jsoup returns an empty string for a missing attribute.
							attrValue = element.attr("src");
							if (attrValue == null || attrValue.length() == 0)
							{
								// If 'src' is not here, may be it is in 'xlink:href' ?
								attrValue = element.attr("xlink:href");
							}
							if (attrValue == null || attrValue.length() == 0)
							{
								// If 'xlink:href' is not here, may be it is in 'href' ?
								attrValue = element.attr("href");
							}
							if (attrValue != null && attrValue.length() > 0)
							{
								Resources resources = book.getResources();
								if (resources != null)
								{
									// Looks up the href as written, then with one leading "../"
									// removed: "../Images/c.jpg" becomes "Images/c.jpg".
									Resource resource = resources.getByHref(attrValue);
									if (resource == null && attrValue.startsWith(PARENT_PATH_PREFIX))
									{
										String absoluteValue = attrValue.substring(PARENT_PATH_PREFIX.length());
										resource = resources.getByHref(absoluteValue);
									}
									if (resource != null)
									{
										byte[] imageData = resource.getData();
										if (imageData != null && imageData.length > 0)
										{
											Bitmap bitmap = BitmapDecoderHelper.decodeByteArray(imageData, 0, imageData.length, null);
											if (bitmap != null)
											{
												// Compares by pixel count, so among several img
												// elements the largest decoded image becomes the
												// cover.
												long size = bitmap.getHeight() * bitmap.getWidth();
												if (size > bitmapSize)
												{
													bitmapSize = size;
													cover = bitmap;
												}
											}
										}
									}
								}
								// The archive fallback runs only while no cover has been found,
								// and it opens the zip again for each such img.
								if (cover == null)
								{
									// If we don't find cover with epublib, try with zip
									java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(entry.getLocalPath());
									ZipEntry zipEntry = zipFile.getEntry(attrValue);
									if (zipEntry == null && attrValue.startsWith(PARENT_PATH_PREFIX))
									{
										String absoluteValue = attrValue.substring(PARENT_PATH_PREFIX.length());
										zipEntry = zipFile.getEntry(absoluteValue);
									}
									if (zipEntry != null)
									{
										InputStream zipInputStream = zipFile.getInputStream(zipEntry);
										byte[] imageData = IOUtil.toByteArray(zipInputStream);
										if (imageData != null && imageData.length > 0)
										{
											Bitmap bitmap = BitmapDecoderHelper.decodeByteArray(imageData, 0, imageData.length, null);
											if (bitmap != null)
											{
												long size = bitmap.getHeight() * bitmap.getWidth();
												if (size > bitmapSize)
												{
													bitmapSize = size;
													cover = bitmap;
												}
											}
										}
										zipInputStream.close();
									}
									zipFile.close();
								}
							}
						}
					}
				} 
				catch(IOException e)
				{
					LOG.error("Unable to parse cover", e);
				}
			}
		}
		return cover;
	}
}
