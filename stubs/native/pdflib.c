/*
 * Stands in for the app's native libpdflib: the natives of provider/pdf/Pdf.java over Debian's static MuPDF.
 * The handle lives in Pdf's long field "globals"; pixels reach the Bitmap through Bitmap.setPixels.
 */
#include <jni.h>
#include <stdlib.h>
#include <mupdf/fitz.h>

typedef struct {
	fz_context *ctx;
	fz_document *doc;
	fz_page *page;
	int page_number;
	float width;
	float height;
} globals;

static globals *get_globals(JNIEnv *env, jobject thiz) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	return (globals *)(intptr_t)(*env)->GetLongField(env, thiz, (*env)->GetFieldID(env, cls, "globals", "J"));
}

JNIEXPORT jlong JNICALL Java_org_telderia_geek_bdviewer_provider_pdf_Pdf_openFile(JNIEnv *env, jobject thiz, jstring filename) {
	globals *glo = calloc(1, sizeof(globals));
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	if (glo == NULL || path == NULL || (glo->ctx = fz_new_context(NULL, NULL, FZ_STORE_DEFAULT)) == NULL) {
		if (path != NULL) {
			(*env)->ReleaseStringUTFChars(env, filename, path);
		}
		free(glo);
		return 0;
	}
	glo->page_number = -1;
	fz_try(glo->ctx) {
		fz_register_document_handlers(glo->ctx);
		glo->doc = fz_open_document(glo->ctx, path);
	} fz_catch(glo->ctx) {
		glo->doc = NULL;
	}
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (glo->doc == NULL) {
		fz_drop_context(glo->ctx);
		free(glo);
		return 0;
	}
	return (jlong)(intptr_t)glo;
}

JNIEXPORT jint JNICALL Java_org_telderia_geek_bdviewer_provider_pdf_Pdf_countPagesInternal(JNIEnv *env, jobject thiz) {
	globals *glo = get_globals(env, thiz);
	int count = 0;
	if (glo == NULL) {
		return 0;
	}
	fz_try(glo->ctx) {
		count = fz_count_pages(glo->ctx, glo->doc);
	} fz_catch(glo->ctx) {
		count = 0;
	}
	return count;
}

JNIEXPORT void JNICALL Java_org_telderia_geek_bdviewer_provider_pdf_Pdf_gotoPageInternal(JNIEnv *env, jobject thiz, jint page) {
	globals *glo = get_globals(env, thiz);
	if (glo == NULL) {
		return;
	}
	fz_try(glo->ctx) {
		int count = fz_count_pages(glo->ctx, glo->doc);
		if (page >= count) {
			page = count - 1;
		}
		if (page < 0) {
			page = 0;
		}
		if (page != glo->page_number || glo->page == NULL) {
			fz_drop_page(glo->ctx, glo->page);
			glo->page = NULL;
			glo->page_number = page;
			glo->page = fz_load_page(glo->ctx, glo->doc, page);
			fz_rect bounds = fz_bound_page(glo->ctx, glo->page);
			glo->width = bounds.x1 - bounds.x0;
			glo->height = bounds.y1 - bounds.y0;
		}
	} fz_catch(glo->ctx) {
		glo->width = 0;
		glo->height = 0;
	}
}

JNIEXPORT jfloat JNICALL Java_org_telderia_geek_bdviewer_provider_pdf_Pdf_getPageWidth(JNIEnv *env, jobject thiz) {
	globals *glo = get_globals(env, thiz);
	return glo == NULL ? 0 : glo->width;
}

JNIEXPORT jfloat JNICALL Java_org_telderia_geek_bdviewer_provider_pdf_Pdf_getPageHeight(JNIEnv *env, jobject thiz) {
	globals *glo = get_globals(env, thiz);
	return glo == NULL ? 0 : glo->height;
}

JNIEXPORT void JNICALL Java_org_telderia_geek_bdviewer_provider_pdf_Pdf_drawPage(JNIEnv *env, jobject thiz, jobject bitmap,
		jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH, jlong cookie) {
	globals *glo = get_globals(env, thiz);
	fz_pixmap *pix = NULL;
	fz_device *dev = NULL;
	if (glo == NULL || glo->page == NULL || glo->width <= 0 || glo->height <= 0 || patchW <= 0 || patchH <= 0) {
		return;
	}
	fz_var(pix);
	fz_var(dev);
	fz_try(glo->ctx) {
		fz_irect bbox = { patchX, patchY, patchX + patchW, patchY + patchH };
		pix = fz_new_pixmap_with_bbox(glo->ctx, fz_device_rgb(glo->ctx), bbox, NULL, 1);
		fz_clear_pixmap_with_value(glo->ctx, pix, 0xff);
		dev = fz_new_draw_device(glo->ctx, fz_identity, pix);
		fz_run_page(glo->ctx, glo->page, dev, fz_scale(pageW / glo->width, pageH / glo->height), NULL);
		fz_close_device(glo->ctx, dev);
	} fz_always(glo->ctx) {
		fz_drop_device(glo->ctx, dev);
	} fz_catch(glo->ctx) {
		fz_drop_pixmap(glo->ctx, pix);
		pix = NULL;
	}
	if (pix == NULL) {
		return;
	}
	jintArray pixels = (*env)->NewIntArray(env, patchW * patchH);
	if (pixels != NULL) {
		jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
		unsigned char *s = fz_pixmap_samples(glo->ctx, pix);
		int stride = fz_pixmap_stride(glo->ctx, pix);
		for (int y = 0; y < patchH; y++) {
			unsigned char *p = s + y * stride;
			for (int x = 0; x < patchW; x++, p += 4) {
				argb[y * patchW + x] = (jint)(((unsigned)p[3] << 24) | (p[0] << 16) | (p[1] << 8) | p[2]);
			}
		}
		(*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
		jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
		(*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, patchW, 0, 0, patchW, patchH);
		(*env)->DeleteLocalRef(env, pixels);
	}
	fz_drop_pixmap(glo->ctx, pix);
}

JNIEXPORT void JNICALL Java_org_telderia_geek_bdviewer_provider_pdf_Pdf_destroying(JNIEnv *env, jobject thiz) {
	globals *glo = get_globals(env, thiz);
	if (glo == NULL) {
		return;
	}
	fz_drop_page(glo->ctx, glo->page);
	fz_drop_document(glo->ctx, glo->doc);
	fz_drop_context(glo->ctx);
	free(glo);
}
