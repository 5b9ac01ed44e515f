/*
 * Decodes images from a file, a byte array or a resource into Android bitmaps sized for the
 * screen, and rescales bitmaps that are already decoded. The main byte-array decode gets the image
 * size, either from known sizes or from a bounds-only pass. It then picks a target size from the
 * fitting type, the upscale setting, the texture limits and the optional stats. It doubles a
 * power-of-two sample size while half the image still covers the target, decodes with it,
 * optionally crops borders, scales to the final size and rotates wide pages. Decode options come
 * from getDecodingOption, which may attach a reusable bitmap from the image cache, and the decode
 * helpers retry once without it when a full decode returns null. The static texture limits and
 * bitmapConfig are shared by every call, and success and failure sizes go to the optional
 * BitmapSizeStat.
 */
package org.telderia.geek.bdviewer.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.option.BitmapMemoryOptimization;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;

public final class BitmapDecoderHelper {
	private static final Logger LOG = LoggerBuilder.getLogger(BitmapDecoderHelper.class.getName());
	/**
	 * Caps the number of halving steps in the sample-size loop, so the sample size can grow to at
	 * most 2 to the power 20.
	 */
	private static final int MAX_LOOP_COUNT = 20;
	/**
	 * Size in bytes of the scratch buffer given to each decode through inTempStorage.
	 */
	private static final int TEMP_STORAGE_SIZE = 16384;
	/**
	 * Six opaque grey pixels, exactly enough for the 2 by 3 placeholder built by getDummyBitmap.
	 */
	private static final int[] DUMMY_BITMAP_COLORS = new int[] { 0xFF888888, 0xFF888888, 0xFF888888, 0xFF888888, 0xFF888888, 0xFF888888 };
	/**
	 * Upper bounds that computeMaxWidth and computeMaxHeight clamp every target to; they are
	 * public and mutable, so a change applies to all later decodes.
	 */
	public static int MAX_TEXTURE_WIDTH = 2048;
	public static int MAX_TEXTURE_HEIGHT = 2048;
	/**
	 * Pixel format requested for every decode and used for the dummy bitmap; public and mutable
	 * like the texture limits.
	 */
	public static Config bitmapConfig = BitmapMemoryOptimization.DEFAULT.getBitmapConfig();

	public static final BitmapFactory.Options getDecodingOption(int imageWidth, int imageHeight) {
		return getDecodingOption(imageWidth, imageHeight, 1);
	}

	/**
	 * Builds a new option object on each call, so callers may change it freely, and
	 * clearDecodingOption later drops its buffer and reuse bitmap.
	 */
	public static final BitmapFactory.Options getDecodingOption(int imageWidth, int imageHeight, int sampleSize) {
		Options option = new Options();
		option.inTempStorage = new byte[TEMP_STORAGE_SIZE];

		// With inScaled off, the decoder does no density scaling, so the pixel sizes depend only
		// on the image and inSampleSize.
		option.inScaled = false;
		option.inPurgeable = false;

		option.inJustDecodeBounds = false;
		option.inPreferredConfig = bitmapConfig;
		option.inSampleSize = sampleSize;

		// Zero or negative sizes mean a bounds-only pass: the out sizes stay 0 and no reuse bitmap
		// is looked up.
		if (imageWidth > 0 && imageHeight > 0) {
			option.outWidth = imageWidth;
			option.outHeight = imageHeight;
		}

		// inMutable and inBitmap exist only from Honeycomb on; the reuse lookup receives the whole
		// option, with the expected out sizes already filled in.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			option.inMutable = true;

			// Allocation musn't be done in decodeBounds process since it is not needed !
			if (imageWidth > 0 && imageHeight > 0) {
				option.inBitmap = ImageCache.getInstance().getBitmapFromReusableSet(option);
			}
		}
		return option;
	}

	/**
	 * Resets every field that getDecodingOption sizes or attaches, so the option keeps no buffer
	 * or bitmap reference; calling it twice is harmless, and null is ignored.
	 */
	public static final void clearDecodingOption(Options option) {
		if (option != null) {
			option.outWidth = 0;
			option.outHeight = 0;

			option.inSampleSize = 1;
			option.inTempStorage = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				option.inBitmap = null;
			}
		}
	}

	/**
	 * Returns null when the input is null or recycled, and returns the same instance when the
	 * sizes already match. An OutOfMemoryError rethrown by the inner catch lands in the outer
	 * Throwable catch, which records a failure and forces a GC instead of propagating it.
	 */
	public static final Bitmap decode(Bitmap existingBitmap, double screenWidth, double screenHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, ScaleFilter filter, BitmapSizeStat stat) {
		Bitmap bitmap = null;
		int scaledWidth = 0;
		int scaledHeight = 0;

		if (existingBitmap != null && !existingBitmap.isRecycled()) {
			try {
				int existingBitmapWidth = existingBitmap.getWidth();
				int existingBitmapHeight = existingBitmap.getHeight();

				// Compute bitmap and screen ratios
				int targetWidth = (int) (currentScale * screenWidth);
				// The target is the screen size times the zoom; for example, 1080x1920 at scale
				// 1.5 gives 1620x2880.
				int targetHeight = (int) (currentScale * screenHeight);

				double bitmapRatio = (double) existingBitmapWidth / (double) existingBitmapHeight;
				double screenRatio = screenWidth / screenHeight;

				// With stats, the side that drives the fit is first capped by stat and then by the
				// texture limits, and the other side is derived from the bitmap's own ratio.
				if (stat != null) {
					switch (fittingType) {
						case FIT_TO_WIDTH:
							targetWidth = stat.computeMaxWidth(targetWidth, (int) (targetWidth / bitmapRatio));
							targetWidth = BitmapDecoderHelper.computeMaxWidth(existingBitmapWidth, existingBitmapHeight, targetWidth);
							targetHeight = BitmapDecoderHelper.computeHeightSizeFromWidth(existingBitmapWidth, existingBitmapHeight, targetWidth);
							break;
						case FIT_TO_HEIGHT:
							targetHeight = stat.computeMaxHeight((int) (targetHeight * bitmapRatio), targetHeight);
							targetHeight = BitmapDecoderHelper.computeMaxHeight(existingBitmapWidth, existingBitmapHeight, targetHeight);
							targetWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(existingBitmapWidth, existingBitmapHeight, targetHeight);
							break;
						case STRETCH_TO_SCREEN:
						case FIT_TO_SCREEN:
							// The width drives when the bitmap is relatively wider than the
							// screen; for example, 2000x1000 (ratio 2) on 1080x1920 (ratio 0.5625)
							// fits to width.
							if (bitmapRatio > screenRatio) {
								targetWidth = stat.computeMaxWidth(targetWidth, (int) (targetWidth / bitmapRatio));
								targetWidth = BitmapDecoderHelper.computeMaxWidth(existingBitmapWidth, existingBitmapHeight, targetWidth);
								targetHeight = BitmapDecoderHelper.computeHeightSizeFromWidth(existingBitmapWidth, existingBitmapHeight, targetWidth);
							} else {
								targetHeight = stat.computeMaxHeight((int) (targetHeight * bitmapRatio), targetHeight);
								targetHeight = BitmapDecoderHelper.computeMaxHeight(existingBitmapWidth, existingBitmapHeight, targetHeight);
								targetWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(existingBitmapWidth, existingBitmapHeight, targetHeight);
							}
							break;
						default:
							break;
					}
				}

				// Recomputes the scaled size from the targets; the repeated clamps change nothing
				// after the stat branch, but they are the only clamps when stat is null.
				if (existingBitmap != null && !existingBitmap.isRecycled()) {
					// Compute new size
					switch (fittingType) {
						case FIT_TO_WIDTH:
							// Fit to screen width and keep ratio
							scaledWidth = targetWidth;
							scaledWidth = BitmapDecoderHelper.computeMaxWidth(existingBitmapWidth, existingBitmapHeight, scaledWidth);
							scaledHeight = BitmapDecoderHelper.computeHeightSizeFromWidth(existingBitmapWidth, existingBitmapHeight, scaledWidth);
							break;
						case FIT_TO_HEIGHT:
							// Fit to screen height and keep ratio
							scaledHeight = targetHeight;
							scaledHeight = BitmapDecoderHelper.computeMaxHeight(existingBitmapWidth, existingBitmapHeight, scaledHeight);
							scaledWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(existingBitmapWidth, existingBitmapHeight, scaledHeight);
							break;
						case STRETCH_TO_SCREEN:
						case FIT_TO_SCREEN:
							// New size matches device screen decreasing the side that overflows more than the other side. Keeps image ratio.
							if (bitmapRatio > screenRatio) {
								// Fit to screen width and keep ratio
								scaledWidth = targetWidth;
								scaledWidth = BitmapDecoderHelper.computeMaxWidth(existingBitmapWidth, existingBitmapHeight, scaledWidth);
								scaledHeight = BitmapDecoderHelper.computeHeightSizeFromWidth(existingBitmapWidth, existingBitmapHeight, scaledWidth);
							} else {
								// Fit to screen height and keep ratio
								scaledHeight = targetHeight;
								scaledHeight = BitmapDecoderHelper.computeMaxHeight(existingBitmapWidth, existingBitmapHeight, scaledHeight);
								scaledWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(existingBitmapWidth, existingBitmapHeight, scaledHeight);
							}
							break;
						default:
							break;
					}

					if (existingBitmap != null && !existingBitmap.isRecycled()) {
						try {
							// Only an OutOfMemoryError reaches the failure accounting; other
							// scaling errors just give null, and no failure is recorded for them.
							bitmap = BitmapDecoderHelper.getScaledBitmap(existingBitmap, scaledWidth, scaledHeight, filter);
						} catch (OutOfMemoryError e) {
							throw e;
						} catch (Throwable e) {
							LOG.error("Error while scaling existing bitmap.", e);
							bitmap = null;
						}
					}
				}

				long size = scaledWidth * scaledHeight;
				// Success is recorded only when a bitmap came out, and that includes the case
				// where the input was returned unchanged.
				if (size != 0 && stat != null && bitmap != null) {
					stat.addSuccess(size);
				}
			} catch (Throwable e) {
				LOG.error("Error while managing existing bitmap.", e);

				long size = scaledWidth * scaledHeight;
				if (size != 0 && stat != null) {
					stat.addFail(size);
				}

				// A bitmap already produced is handed back to the cache before the GC is forced,
				// so the caller gets null and no partial result.
				if (bitmap != null) {
					ImageCache.getInstance().recycleBitmap(bitmap);
					bitmap = null;
				}

				CoreHelper.forceMemoryGc();
			}
		}
		return bitmap;
	}

	/**
	 * May return existingBitmap itself, so a caller must compare identities before recycling
	 * either one. Filters other than ANDROID_INTERNAL go through OpenCVHelper.resize, and
	 * ANDROID_INTERNAL uses createScaledBitmap with filtering.
	 */
	public static Bitmap getScaledBitmap(Bitmap existingBitmap, int scaledWidth, int scaledHeight, ScaleFilter filter) {
		Bitmap bitmap;
		int originalWidth = existingBitmap.getWidth();
		int originalHeight = existingBitmap.getHeight();
		if (scaledHeight != originalHeight || scaledWidth != originalWidth) {
			// Perform a resize operation to apply this new size
			if (filter != ScaleFilter.ANDROID_INTERNAL) {
				bitmap = OpenCVHelper.resize(existingBitmap, scaledWidth, scaledHeight, filter);
			} else {
				bitmap = Bitmap.createScaledBitmap(existingBitmap, scaledWidth, scaledHeight, true);
			}
		} else {
			bitmap = existingBitmap;
		}

		return bitmap;
	}

	public static final Bitmap decode(String localPath, double screenWidth, double screenHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages,
	                                  ScaleFilter filter, UpscaleSmallImage upscale, BitmapSizeStat stat) {
		// Known sizes of 0 force the bounds-only pass in the byte-array decode.
		return decode(localPath, 0, 0, screenWidth, screenHeight, currentScale, fittingType, borderCropping, rotateDoublePages, filter, upscale, stat);
	}

	/**
	 * Reads the whole file into memory before decoding. An IOException, for example a missing
	 * file, yields null, not the dummy bitmap.
	 */
	public static final Bitmap decode(String localPath, int knownBitmapWidth, int knownBitmapHeight, double screenWidth, double screenHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages,
	                                  ScaleFilter filter, UpscaleSmallImage upscale, BitmapSizeStat stat) {
		Bitmap bitmap;
		try {
			InputStream input = new FileInputStream(localPath);
			byte[] imageData = IOUtils.toByteArray(input);
			bitmap = decode(imageData, knownBitmapWidth, knownBitmapHeight, screenWidth, screenHeight, currentScale, fittingType, borderCropping, rotateDoublePages, filter, upscale, stat);
			try {
				input.close();
			} catch (Throwable e) {
				LOG.error("Unable to close image data stream", e);
			}
		} catch (IOException e) {
			bitmap = null;
		}
		return bitmap;
	}

	public static final Bitmap decode(byte[] imageData, double screenWidth, double screenHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, ScaleFilter filter, UpscaleSmallImage upscale, BitmapSizeStat stat) {
		// Known sizes of 0 force the bounds-only pass.
		return decode(imageData, 0, 0, screenWidth, screenHeight, currentScale, fittingType, borderCropping, rotateDoublePages, filter, upscale, stat);
	}

	/**
	 * Returns null when the image size can't be read or on OutOfMemoryError, and returns the grey
	 * dummy bitmap on any other error.
	 */
	public static final Bitmap decode(byte[] imageData, int knownBitmapWidth, int knownBitmapHeight, double screenWidth, double screenHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages,
	                                  ScaleFilter filter, UpscaleSmallImage upscale, BitmapSizeStat stat) {
		Bitmap bitmap = null;
		Bitmap originalBitmap = null;
		Options option = null;
		int scale = 1;
		int finalWidth = 0;
		int finalHeight = 0;
		// A ratio below 1 means a portrait screen, which ROTATE_ONLY_IN_PORTRAIT checks.
		double screenRatio = screenWidth / screenHeight;

		// Compute bitmap and screen ratios
		int targetWidth = (int) (currentScale * screenWidth);
		int targetHeight = (int) (currentScale * screenHeight);

		try {
			int decodedBitmapWidth;
			int decodedBitmapHeight;
			// Known sizes skip both the bounds pass and the STRETCH_TO_SCREEN adjustment, which
			// only runs after a bounds pass.
			if (knownBitmapWidth > 0 && knownBitmapHeight > 0) {
				decodedBitmapWidth = knownBitmapWidth;
				decodedBitmapHeight = knownBitmapHeight;
			} else {
				// First decoding with inJustDecodeBounds to fill option with image size
				option = getDecodingOption(0, 0);
				// A bounds-only decode fills outWidth and outHeight without allocating pixels;
				// this option has no reuse bitmap, because its sizes were 0.
				option.inJustDecodeBounds = true;

				decodeStream(imageData, option);

				decodedBitmapWidth = option.outWidth;
				decodedBitmapHeight = option.outHeight;

				clearDecodingOption(option);
				// For stretching, one measured side is enlarged to the screen ratio; the final
				// scaling then distorts the image to it. For example, a 1000x1500 image (0.667) on
				// a 1080x1920 screen (0.5625) becomes 1000x1777.
				if (fittingType == FittingType.STRETCH_TO_SCREEN) {
					double tempBitmapRatio = (double) decodedBitmapWidth / (double) decodedBitmapHeight;
					boolean rotate = rotateDoublePages == RotateDoublePages.ROTATE || (rotateDoublePages == RotateDoublePages.ROTATE_ONLY_IN_PORTRAIT && screenRatio < 1);
					// A wide page that will be turned 90 degrees is matched against the inverted
					// screen ratio.
					double tempScreenRatio = rotate && (decodedBitmapWidth > decodedBitmapHeight) ? 1.0D / screenRatio : screenRatio;
					if (tempBitmapRatio > tempScreenRatio) {
						decodedBitmapHeight = (int) ((double) decodedBitmapWidth / tempScreenRatio);
					} else {
						decodedBitmapWidth = (int) ((double) decodedBitmapHeight * tempScreenRatio);
					}
				}
			}
			// Non-positive sizes mean the image could not be read; all sizing is skipped,
			// originalBitmap stays null, and the method returns null.
			if (decodedBitmapHeight > 0 && decodedBitmapWidth > 0) {
				// Full image size, kept for the decoding options
				int sourceBitmapWidth = decodedBitmapWidth;
				// In the stretch case these are the adjusted sizes, not the real image size.
				int sourceBitmapHeight = decodedBitmapHeight;

				// An image counts as small when at least one side is below its target.
				boolean smallImage = decodedBitmapWidth < targetWidth || decodedBitmapHeight < targetHeight;

				// Upscaling moves each short target a third (LIGHT) or two thirds (MEDIUM) of the
				// way from image size to target; for example, width 600 with target 1200 gives 800
				// or 1000. Otherwise the targets are capped at the image size, so nothing is
				// enlarged.
				if (upscale.isActive() && smallImage) {
					switch (upscale) {
						case LIGHT_UPSCALE:
							if (decodedBitmapWidth < targetWidth) {
								targetWidth = decodedBitmapWidth + (targetWidth - decodedBitmapWidth) / 3;
							}
							if (decodedBitmapHeight < targetHeight) {
								targetHeight = decodedBitmapHeight + (targetHeight - decodedBitmapHeight) / 3;
							}
							break;
						case MEDIUM_UPSCALE:
							if (decodedBitmapWidth < targetWidth) {
								targetWidth = decodedBitmapWidth + (targetWidth - decodedBitmapWidth) * 2 / 3;
							}
							if (decodedBitmapHeight < targetHeight) {
								targetHeight = decodedBitmapHeight + (targetHeight - decodedBitmapHeight) * 2 / 3;
							}
							break;
						default:
					}
				} else {
					targetWidth = Math.min(decodedBitmapWidth, targetWidth);
					targetHeight = Math.min(decodedBitmapHeight, targetHeight);
				}

				// Compute bitmap size
				double bitmapRatio = (double) decodedBitmapWidth / (double) decodedBitmapHeight;

				if (stat != null) {
					switch (fittingType) {
						case FIT_TO_WIDTH:
							targetWidth = stat.computeMaxWidth(targetWidth, (int) (targetWidth / bitmapRatio));
							targetWidth = BitmapDecoderHelper.computeMaxWidth(decodedBitmapWidth, decodedBitmapHeight, targetWidth);
							targetHeight = BitmapDecoderHelper.computeHeightSizeFromWidth(decodedBitmapWidth, decodedBitmapHeight, targetWidth);
							break;
						case FIT_TO_HEIGHT:
							targetHeight = stat.computeMaxHeight((int) (targetHeight * bitmapRatio), targetHeight);
							targetHeight = BitmapDecoderHelper.computeMaxHeight(decodedBitmapWidth, decodedBitmapHeight, targetHeight);
							targetWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(decodedBitmapWidth, decodedBitmapHeight, targetHeight);
							break;
						case STRETCH_TO_SCREEN:
						case FIT_TO_SCREEN:
							if (bitmapRatio > screenRatio) {
								targetWidth = stat.computeMaxWidth(targetWidth, (int) (targetWidth / bitmapRatio));
								targetWidth = BitmapDecoderHelper.computeMaxWidth(decodedBitmapWidth, decodedBitmapHeight, targetWidth);
								targetHeight = BitmapDecoderHelper.computeHeightSizeFromWidth(decodedBitmapWidth, decodedBitmapHeight, targetWidth);
							} else {
								targetHeight = stat.computeMaxHeight((int) (targetHeight * bitmapRatio), targetHeight);
								targetHeight = BitmapDecoderHelper.computeMaxHeight(decodedBitmapWidth, decodedBitmapHeight, targetHeight);
								targetWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(decodedBitmapWidth, decodedBitmapHeight, targetHeight);
							}
							break;
						default:
							break;
					}
				}

				// Adapt sample size to avoid useless decoding
				int loop = 0;
				boolean continu = true;
				// Doubles the sample size while half the driving side still reaches the target.
				// For example, width 4000 with target 1080 gives 2000 at scale 2, then stops
				// because 1000 < 1080.
				while (continu && loop < MAX_LOOP_COUNT) {
					loop++;
					switch (fittingType) {
						case FIT_TO_WIDTH:
							if (decodedBitmapWidth / 2 < targetWidth) {
								continu = false;
							}
							break;
						case FIT_TO_HEIGHT:
							if (decodedBitmapHeight / 2 < targetHeight) {
								continu = false;
							}
							break;
						case STRETCH_TO_SCREEN:
						case FIT_TO_SCREEN:
							if (bitmapRatio > screenRatio) {
								if (decodedBitmapWidth / 2 < targetWidth) {
									continu = false;
								}
							} else {
								if (decodedBitmapHeight / 2 < targetHeight) {
									continu = false;
								}
							}
							break;
						default:
							break;
					}

					// Continue
					if (continu) {
						decodedBitmapWidth /= 2;
						decodedBitmapHeight /= 2;
						scale *= 2;
					}
				}

				// Second decoding : computes the correct resized bitmap according to field of display but smartly using sample size.
				option = getDecodingOption(sourceBitmapWidth, sourceBitmapHeight, scale);

				// The sampled sizes are kept as the final size only if the fitting switch below
				// matches no case.
				finalWidth = decodedBitmapWidth;
				finalHeight = decodedBitmapHeight;
				originalBitmap = decodeStream(imageData, option);

				// Clear check bitmaps
				clearDecodingOption(option);

				// After cropping, the sizes and ratio come from the cropped bitmap, so the final
				// size follows the visible content and the stretch adjustment is dropped.
				if (BorderCropping.NO != borderCropping) {
					// Crop bitmap borders if enabled
					originalBitmap = BorderCropper.getCroppedImage(originalBitmap, borderCropping.getTolerance(), borderCropping.getSkipLimit());
					decodedBitmapHeight = originalBitmap.getHeight();
					decodedBitmapWidth = originalBitmap.getWidth();
					bitmapRatio = (double) decodedBitmapWidth / (double) decodedBitmapHeight;
				}

				// Compute new size
				switch (fittingType) {
					case FIT_TO_WIDTH:
						// Fit to screen width and keep ratio
						finalWidth = targetWidth;
						finalWidth = BitmapDecoderHelper.computeMaxWidth(decodedBitmapWidth, decodedBitmapHeight, finalWidth);
						finalHeight = BitmapDecoderHelper.computeHeightSizeFromWidth(decodedBitmapWidth, decodedBitmapHeight, finalWidth);
						break;
					case FIT_TO_HEIGHT:
						// Fit to screen height and keep ratio
						finalHeight = targetHeight;
						finalHeight = BitmapDecoderHelper.computeMaxHeight(decodedBitmapWidth, decodedBitmapHeight, finalHeight);
						finalWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(decodedBitmapWidth, decodedBitmapHeight, finalHeight);
						break;
					case STRETCH_TO_SCREEN:
					case FIT_TO_SCREEN:
						// New size matches device screen decreasing the side that overflows more than the other side. Keeps image ratio.
						if (bitmapRatio > screenRatio) {
							// Fit to screen width and keep ratio
							finalWidth = targetWidth;
							finalWidth = BitmapDecoderHelper.computeMaxWidth(decodedBitmapWidth, decodedBitmapHeight, finalWidth);
							finalHeight = BitmapDecoderHelper.computeHeightSizeFromWidth(decodedBitmapWidth, decodedBitmapHeight, finalWidth);
						} else {
							// Fit to screen height and keep ratio
							finalHeight = targetHeight;
							finalHeight = BitmapDecoderHelper.computeMaxHeight(decodedBitmapWidth, decodedBitmapHeight, finalHeight);
							finalWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(decodedBitmapWidth, decodedBitmapHeight, finalHeight);
						}
						break;
					default:
						break;
				}
			}

			// A null or recycled decode result leaves bitmap null, so null is returned.
			if (originalBitmap != null && !originalBitmap.isRecycled()) {
				try {
					bitmap = BitmapDecoderHelper.getScaledBitmap(originalBitmap, finalWidth, finalHeight, filter);
					// Rotate bitmap if enabled and if image is a double page image
					boolean rotate = rotateDoublePages == RotateDoublePages.ROTATE || (rotateDoublePages == RotateDoublePages.ROTATE_ONLY_IN_PORTRAIT && screenRatio < 1);
					// Turns pages whose final size is wider than tall; for example,
					// ROTATE_ONLY_IN_PORTRAIT on a 1080x1920 screen (ratio 0.5625) rotates a
					// 2400x1200 double page.
					if (rotate && finalWidth > finalHeight) {
						Matrix mMatrix = new Matrix();
						mMatrix.setRotate(90);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mMatrix, false);
					}
				} catch (OutOfMemoryError e) {
					throw e;
				} catch (Throwable e) {
					LOG.error("Error while scaling bitmap file.", e);
					bitmap = null;
				}
			}

			long size = finalWidth * finalHeight;
			// Success is counted only when a bitmap was produced.
			if (size != 0 && stat != null && bitmap != null) {
				stat.addSuccess(size);
			}
		} catch (OutOfMemoryError e) {
			// Unlike the generic error path below, this path records a failure and returns null,
			// with no placeholder.
			LOG.error("Error while decoding bitmap file.", e);

			// Try to cleanup memory and notify failure
			long size = finalWidth * finalHeight;
			if (size != 0 && stat != null) {
				stat.addFail(size);
			}

			if (bitmap != null) {
				ImageCache.getInstance().recycleBitmap(bitmap);
				bitmap = null;
			}

			if (originalBitmap != null) {
				ImageCache.getInstance().recycleBitmap(originalBitmap);
				originalBitmap = null;
			}

			CoreHelper.forceMemoryGc();
		} catch (Throwable e) {
			LOG.error("Error while decoding bitmap file.", e);

			if (bitmap != null) {
				ImageCache.getInstance().recycleBitmap(bitmap);
				bitmap = null;
			}

			if (originalBitmap != null) {
				ImageCache.getInstance().recycleBitmap(originalBitmap);
				originalBitmap = null;
			}

			// Return a default bitmap
			bitmap = getDummyBitmap();
		} finally {
			// The sampled decode is released unless it is the returned bitmap itself, which
			// happens when getScaledBitmap found nothing to resize; the catch blocks null it
			// first, so it is never recycled twice.
			if (bitmap != originalBitmap && originalBitmap != null) {
				ImageCache.getInstance().recycleBitmap(originalBitmap);
			}
			if (option != null) {
				clearDecodingOption(option);
			}
		}

		return bitmap;
	}

	/**
	 * Copies the file into a byte array and decodes it through decodeStream, keeping its reuse
	 * retry; an IOException is swallowed and gives null.
	 */
	public static Bitmap decodeFile(String localPath, Options option) {
		Bitmap bitmap = null;
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			InputStream input = new FileInputStream(localPath);
			IOUtils.copy(input, outputStream);
			try {
				input.close();
			} catch (Throwable e) {
				LOG.error("Unable to close image data stream", e);
			}
			byte[] imageData = outputStream.toByteArray();
			bitmap = decodeStream(imageData, option);
		} catch (IOException e) {
		}
		return bitmap;
	}

	/**
	 * Retries once without inBitmap when a full decode returns null, since decoding into an
	 * unsuitable reuse bitmap can fail. A bounds-only call is not retried, because it returns null
	 * by design.
	 */
	public static Bitmap decodeResource(Resources res, int id, Options option) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, id, option);

		if (bitmap == null && option != null && !option.inJustDecodeBounds) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (option.inBitmap != null) {
					option.inBitmap = null;
					bitmap = BitmapFactory.decodeResource(res, id, option);
				}
			}
		}

		return bitmap;
	}

	/**
	 * Same single retry without the reuse bitmap, applied to a slice of the array.
	 */
	public static Bitmap decodeByteArray(byte[] data, int offset, int length, Options option) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, option);

		if (bitmap == null && option != null && !option.inJustDecodeBounds) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (option.inBitmap != null) {
					option.inBitmap = null;
					bitmap = BitmapFactory.decodeByteArray(data, offset, length, option);
				}
			}
		}

		return bitmap;
	}

	/**
	 * An exception from the first attempt is logged and treated as null, so it also triggers the
	 * retry. The retry uses a fresh stream because the first one was consumed, and an exception
	 * from the retry is not caught.
	 */
	public static Bitmap decodeStream(byte[] data, Options option) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, option);
		} catch (Throwable e) {
			LOG.error("Unable to decode image data stream", e);
		}

		if (bitmap == null && option != null && !option.inJustDecodeBounds) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (option.inBitmap != null) {
					option.inBitmap = null;
					InputStream input = new ByteArrayInputStream(data);
					bitmap = BitmapFactory.decodeStream(input, null, option);
					try {
						input.close();
					} catch (Throwable e) {
						LOG.error("Unable to close image data stream", e);
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Integer arithmetic keeps the ratio; for example, 1000x1500 scaled to width 800 gives 1200. A
	 * zero width throws ArithmeticException.
	 */
	public static final int computeHeightSizeFromWidth(int width, int height, int targetWidth) {
		return (height * targetWidth) / width;
	}

	public static final int computeWidthSizeFromHeight(int width, int height, int targetHeight) {
		return (width * targetHeight) / height;
	}

	/**
	 * Caps the width so the matching height stays within MAX_TEXTURE_HEIGHT, and also caps it at
	 * MAX_TEXTURE_WIDTH and the requested width. For example, a 1000x4000 image with 2048 limits
	 * allows 512, so a request of 1080 becomes 512.
	 */
	public static final int computeMaxWidth(double existingBitmapWidth, int existingBitmapHeight, int width) {
		int maxWidth = (int) ((MAX_TEXTURE_HEIGHT * existingBitmapWidth) / existingBitmapHeight);
		return Math.min(Math.min(maxWidth, MAX_TEXTURE_WIDTH), width);
	}

	/**
	 * Mirror of computeMaxWidth; for example, a 4000x1000 image with 2048 limits caps the height
	 * at 512.
	 */
	public static final int computeMaxHeight(double existingBitmapWidth, int existingBitmapHeight, int height) {
		int maxHeight = (int) ((MAX_TEXTURE_WIDTH * existingBitmapHeight) / existingBitmapWidth);
		return Math.min(Math.min(maxHeight, MAX_TEXTURE_HEIGHT), height);
	}

	/**
	 * Builds a fresh 2 by 3 grey placeholder on each call, returned by the byte-array decode after
	 * a non-memory error.
	 */
	public static final Bitmap getDummyBitmap() {
		return Bitmap.createBitmap(DUMMY_BITMAP_COLORS, 2, 3, BitmapDecoderHelper.bitmapConfig);
	}
}
