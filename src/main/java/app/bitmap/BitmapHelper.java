/*
 * Each bitmap made by createEmptyBitmap or createEmptyBitmapLike, and each successful decode,
 * raises one shared static counter, and each recycle of a non-null bitmap lowers it. A count that
 * keeps climbing in the debug log therefore points at bitmaps never passed to recycleBitmap.
 * compressToPng only encodes, and leaves the counter alone.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import app.logging2.AuthorLogger;

/**
 * Creates, decodes and recycles bitmaps while logging an allocation counter,
 * to help find allocation leaks.
 */
public abstract class BitmapHelper {

	public static byte[] compressToPng(Bitmap bitmap) {
		AuthorLogger.trace(TAG, "compress: compressing ...");
		long ms = System.currentTimeMillis();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value of 100 for this format.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		AuthorLogger.trace(TAG, "compress: compressing finished in %d ms", System.currentTimeMillis() - ms);
		return byteArray;
	}

	public static Bitmap createEmptyBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// eraseColor(0) sets every pixel to fully transparent black.
		bitmap.eraseColor(0);
		incrementAllocationCount();
		return bitmap;
	}

	public static Bitmap createEmptyBitmapLike(Bitmap source) {
		Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0);
		incrementAllocationCount();
		return bitmap;
	}

	public static Bitmap decodeBitmap(byte[] bytes) {
		AuthorLogger.trace(TAG, "decode: started");
		long ms = System.currentTimeMillis();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A mutable result can be drawn into or edited afterwards; decodeByteArray returns null
		// when the bytes cannot be decoded, and then no count is taken.
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		AuthorLogger.trace(TAG, "decode: finished in %d ms", System.currentTimeMillis() - ms);
		// A successful decode counts as an allocation, so recycleBitmap brings the same counter back down.
		if (bitmap != null) {
			incrementDecodeCount();
		}
		return bitmap;
	}

	private static void incrementAllocationCount() {
		allocationCount++;
		AuthorLogger.debug(TAG, "allocation: counter %d", allocationCount);
	}

	private static void incrementDecodeCount() {
		allocationCount++;
		AuthorLogger.debug(TAG, "allocation: (decode) counter %d", allocationCount);
	}

	private static void decrementAllocationCount() {
		allocationCount--;
		AuthorLogger.debug(TAG, "recycle: counter %d", allocationCount);
	}


	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
			decrementAllocationCount();
		}
	}

	/**
	 * Resetting does not recycle anything, so recycling bitmaps that were created before the reset
	 * takes the counter below zero.
	 */
	public static void resetAllocationCount() {
		allocationCount = 0;
	}

	/**
	 * Shared by all callers on every thread; only the private increment and decrement helpers and
	 * resetAllocationCount change it.
	 */
	private static volatile int allocationCount = 0;

	private final static String TAG = "BitmapAllocationHelper";
}
