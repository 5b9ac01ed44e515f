package org.telderia.geek.bdviewer.gui.thumbnail;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;

/**
 * Factory for thumbnail generator.
 */
public final class ThumbNailGeneratorFactory
{
	/**
	 * Logger.
	 */
	private static final Logger LOG = LoggerBuilder.getLogger(ThumbNailGeneratorFactory.class.getName());
	
	
	/**
	 * Retrieve the correct generator to use.
	 * @param type generator to use
	 * @return generator for this type
	 */
	public static final ThumbNailGenerator getGenerator(ThumbNailType type)
	{
		ThumbNailGenerator result = null;
		
		// Switching on a null type throws NullPointerException before any case is reached.
		switch (type)
		{
			case MINI_BITMAP:
				result = MiniBitmapThumbNailGenerator.getInstance();
				break;
			case PAGE_NUMBER:
				result = PageNumberThumbNailGenerator.getInstance();
				break;
			// An unhandled type is only logged, and null is returned, so callers must check the
			// result.
			default:
				LOG.error("Unable to find ThumbNailGenerator for type : " + type);
				break;
		}
		
		return result;
	}
}
