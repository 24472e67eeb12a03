/*
 * Loads a landscape photo file as a single-channel bitmap and installs it on the given texture.
 * doInit or doRetry start a child ManualTask and run decode in a coroutine. decode reads the bytes
 * through PhotoFileHelper, gets a starting sample factor from SampleSizeCalculator, and doubles
 * that factor after out-of-memory failures, up to 16. Success and failure are both posted to
 * threadController. There, finishLoad marks the ManualTask done, or reportError finishes the task
 * with an error, and doFinish then hands the bitmap to the texture.
 */
package photo

import image.bitmap2.PixelBitmap
import i18n.Localizer
import app.util.AdsState
import rs.core.RsError
import rs.core.task.ManualTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import report.ErrorReporter
import yo.lib.mp.model.landscape.LandscapeInfo

class GrayscaleTextureLoadTask(bitmapTexture: Texture, landscapeInfo: LandscapeInfo, fileName: String) : TextureLoadTask() {
	/**
	 * Added as a child in startLoading and marked done only by finishLoad, on the thread
	 * controller.
	 */
	private val manualTask = ManualTask()
	private var sampleSize: Int = 0
	/**
	 * Single-channel result of the last successful decode; it is cleared on error or cancel and
	 * handed to the texture in doFinish.
	 */
	private var bitmap: PixelBitmap? = null
	private val bitmapTexture: Texture
	private val fileName: String
	private val landscapeInfo: LandscapeInfo
	private var sampleFactor: Int = 0
	/**
	 * Full decoded bitmap, freed after every attempt in decode's finally block.
	 */
	private var decodedBitmap: PixelBitmap? = null
	private var helper: PhotoFileHelper? = null

	init {
		this.bitmapTexture = bitmapTexture
		this.landscapeInfo = landscapeInfo
		this.fileName = fileName
		texture = bitmapTexture
		setName("LandscapeGrayscaleTextureLoadTask, url=" + landscapeInfo.id + "/" + fileName)
		manualTask.setName("manual for " + name)
		bitmapTexture.name = name
		// Lets the user retry after errorFinish; doRetry then starts loading again.
		userCanRetryAfterError = true
	}

	private fun startLoading() {
		this.add(manualTask)
		manualTask.start()
		this.startNewCoroutineTask { this.decode() }
	}

	@Throws(RsError::class)
	private fun decode() {
		val landscapeId = checkNotNull(landscapeInfo.id)
		try {
			helper = PhotoFileHelper(landscapeInfo)
		} catch (e: RsError) {
			reportError(e.message)
			return
		}
		val helper = checkNotNull(helper)
		if (!helper.mayExist(fileName)) {
			reportError("File not found, name=" + fileName)
			return
		}
		val photoByteArray = helper.readFile(fileName)

		if (photoByteArray != null) {
			sampleFactor = SampleSizeCalculator.calculateSampleSize(photoByteArray)
		} else {
			reportError("Error reading photo, name=" + fileName)
			return
		}

		// retry with a doubled sample factor until decoding succeeds
		while (sampleFactor <= 16) {
			// Example: a start factor of 4 tries 4, then 8, then 16 after out-of-memory errors;
			// the next doubling, to 32, leaves the loop.
			try {
				decodedBitmap = decodeBitmap(photoByteArray)
				if (decodedBitmap == null) {
					val error = IllegalStateException("Can't load landscape image")
					val reporter = ErrorReporter
					reporter.put("landscapeId", landscapeId)
					reporter.put("fileName", fileName)
					reporter.report(error)
					reportError("Can't load landscape")
					return
				}

				// A decoded bitmap with no pixels is reported together with the task's cancel and
				// dispose state.
				if (decodedBitmap!!.isEmpty()) {
					val error = IllegalStateException("Bitmap recycled")
					val reporter = ErrorReporter
					reporter.put("landscapeId", landscapeId)
					reporter.put("cancelled", isCancelled)
					reporter.put("disposed", isDisposed)
					reporter.report(error)
					reportError("Can't load landscape")
					return
				}
				// Format 5 goes through toSingleChannel; any other format keeps only channel 0.
				bitmap = if (decodedBitmap!!.format == 5) {
					decodedBitmap!!.toSingleChannel()
				} else {
					decodedBitmap!!.extractChannel(0)
				}
				break
			} catch (e: RsError) {
				val id = e.id
				// Out-of-memory errors are not reported here, so the loop can try the next, larger
				// factor.
				if (id != "outOfMemory") {
					reportError(e.message)
				}
			} finally {
				// Runs on success and on failure, so only the single-channel bitmap outlives an
				// attempt.
				releaseDecodedBitmap()
			}
			sampleFactor *= 2
		}

		if (sampleFactor > 16) {
			reportError("Sample size greater than 16")
			return
		}

		finishLoad()
	}

	private fun reportError(message: String?) {
		threadController.post {
			// Only the first outcome counts: once the task is cancelled or failed, bitmaps are
			// freed and nothing more is reported.
			if (isCancelled || error != null) {
				releaseBitmap()
				releaseDecodedBitmap()
				return@post
			}
			AdsState.lastShownTime += -1
			errorFinish(
				RsError(
					"error",
					Localizer.translate("Landscape load error"),
					message,
				),
			)
		}
	}

	private fun finishLoad() {
		// With a disposed controller nothing is posted, so the ManualTask is not marked done.
		if (threadController.isDisposed()) {
			// the thread controller is already disposed
			return
		}
		threadController.post {
			if (isCancelled || error != null) {
				releaseBitmap()
				releaseDecodedBitmap()
				return@post
			}

			AdsState.lastShownTime += -1
			manualTask.done()
		}
	}

	private fun decodeBitmap(photoByteArray: ByteArray): PixelBitmap? {
		var result: PixelBitmap? = null
		try {
			result = PixelBitmap()
			result.load(photoByteArray)
			val sampleFactor = this.sampleFactor
			// Shrinks both sides by the factor, e.g. 4000x3000 with factor 2 becomes 2000x1500.
			result.resize(result.width / sampleFactor, result.height / sampleFactor, 0)
		} catch (e: RsError) {
			// Only an out-of-memory error after the bitmap exists is absorbed. The bitmap is
			// cleared and null is returned, which decode treats as a load failure without
			// retrying.
			if (result == null) throw e
			if (e.id != "outOfMemory") throw e
			result.clear()
			val reporter = ErrorReporter
			reporter.put("landscapeId", landscapeInfo.id)
			reporter.report(e)
			result = null
		} finally {
			// Closes any stream the helper still holds, whether decoding succeeded or failed.
			helper?.closeStream()
		}
		return result
	}

	private fun releaseDecodedBitmap() {
		decodedBitmap?.clear()
		decodedBitmap = null
	}

	private fun releaseBitmap() {
		bitmap?.clear()
		bitmap = null
	}

	override fun doFinish(e: TaskEvent) {
		super.doFinish(e)
		// Nothing is installed on a cancelled or failed task.
		if (this.bitmap == null || isCancelled || error != null) {
			return
		}
		val bitmap = checkNotNull(this.bitmap)
		bitmapTexture.setBitmap(bitmap)
		val texture2d = this.requireTexture()
		texture2d.sampleSize = sampleFactor
		// The texture now holds the bitmap, so the task drops its reference and later
		// releaseBitmap calls cannot clear it.
		this.bitmap = null
	}

	override fun doInit() {
		// Loading needs the controller to deliver its posted results, so the task cancels itself
		// instead.
		if (threadController.isDisposed()) {
			val error =
				IllegalStateException("Running GrayscaleTextureLoadTask doesn't make sense if glThreadController disposed")
			ErrorReporter.report(error)
			cancel()
			return
		}
		startLoading()
	}

	protected override fun doRetry(isRetry: Boolean) {
		startLoading()
	}

	fun setSampleSize(value: Int) {
		sampleSize = value
	}

	class Builder(
		private val texture: Texture,
		private val landscapeInfo: LandscapeInfo,
		private val fileName: String,
	) : TextureLoadTask.TextureLoadRequest() {
		private var sampleSize: Int = 0

		override fun create(): TextureLoadTask {
			val task = GrayscaleTextureLoadTask(this.texture, this.landscapeInfo, fileName)
			task.setSampleSize(sampleSize)
			return task
		}

		fun setSampleSize(value: Int) {
			sampleSize = value
		}

	}
}
