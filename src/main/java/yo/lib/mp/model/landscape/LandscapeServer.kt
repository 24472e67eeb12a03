/*
 * Builds the landscape server's URLs and local cache paths from landscape ids and hosts. An id is
 * reduced to a short id, which names both the remote folder below the base URL and the local
 * folder below cachePath, so a download's URL and its destination stay paired. Hosts come from the
 * caller or from CoreModel.getCurrentHost(). defaultParams must be assigned before addBaseParams
 * is called, or reading it throws.
 */
package yo.lib.mp.model.landscape

import app.store.CoreModel
import java.net.URLEncoder
import params.QueryParams
import rs.core.file.Directory
import rs.core.file.FileDownloadTask
import rs.core.file.PathUtils
import rs.core.file.StoragePaths

object LandscapeServer {
	const val SCHEME = "http://"
	lateinit var defaultParams: QueryParams

	private const val LOCAL_LANDSCAPE_ROOT_PATH = "landscape"
	private const val THUMB_FILE_NAME = "thumb.jpg"

	/**
	 * Recomputed on each read, so it follows the current cacheRoot().
	 */
	@JvmStatic
	val cachePath: String
		get() = StoragePaths.cacheRoot() + "/" + LOCAL_LANDSCAPE_ROOT_PATH


	@JvmStatic
	fun getShortId(landscapeId: String): String {
		// Keeps everything after the first slash, so "a/b/c" gives "b/c"; an id without a slash
		// fails the check.
		val i = landscapeId.indexOf("/")
		check(i != -1) { "/ not found in $landscapeId" }
		return landscapeId.substring(i + 1)
	}

	@JvmStatic
	fun resolvePhotoLandscapeId(shortId: String): String {
		return "http://landscape.weatherapp.example/l/" + shortId
	}

	@JvmStatic
	fun resolvePhotoFileUrl(shortId: String, fileName: String, serverHost: String? = null): String {
		return getLandscapeBaseUrl(serverHost) + "/" + shortId + "/" + fileName
	}

	@JvmStatic
	fun resolvePhotoThumbnailUrl(shortId: String): String {
		return getLandscapeBaseUrl() + "/" + shortId + "/" + THUMB_FILE_NAME
	}

	/**
	 * Appends the default request params to the url as query params.
	 */
	fun addBaseParams(inputUrl: String): String {
		var url = inputUrl
		for (name in defaultParams.keys()) {
			val value = defaultParams.get(name)
			// The first param opens the query with "?" and later ones use "&": "u" with a=1 and
			// b=2 becomes "u?a=1&b=2". A url that already holds "?" gets "&" from the first param
			// on.
			val separator = if (url.contains("?")) "&" else "?"
			url += separator + name + "=" + value
		}
		return url
	}

	fun getServerUrl(serverHost: String? = null): String {
		// Without an explicit host, URLs follow CoreModel.getCurrentHost().
		val host = serverHost ?: CoreModel.getCurrentHost()
		// The host is prefixed with "landscape." and then SCHEME.
		return SCHEME + "landscape." + host
	}

	@JvmStatic
	fun resolveCachePath(shortId: String): String {
		return cachePath + "/" + shortId
	}

	@JvmStatic
	fun getLandscapeDirForRemoteLandscape(landscapeId: String): Directory {
		// Throws IllegalStateException when getBaseName returns null.
		val shortId = parseShortId(landscapeId)
		return Directory(resolveCachePath(shortId))
	}

	fun createFileDownloadTask(landscapeId: String, fileName: String, serverHost: String? = null): FileDownloadTask {
		val uri = createFileDownloadUri(landscapeId, fileName, serverHost)
		val dir = getLandscapeDirForRemoteLandscape(landscapeId)
		// The URL and the directory are derived from the same id, so the file is saved under
		// resolveCachePath of its short id.
		return LandscapeFileDownloadTask(uri, dir, landscapeId, fileName)
	}

	fun createFileDownloadUri(landscapeId: String, fileName: String, serverHost: String? = null): String {
		return resolvePhotoFileUrl(parseShortId(landscapeId), fileName, serverHost)
	}

	fun createNativeLandscapeCoverDownloadUri(shortId: String): String {
		return "http://appdata." + CoreModel.getCurrentHost() + "/landscape/cover/" + shortId + ".jpg"
	}

	@JvmStatic
	fun isLandscapeUrl(url: String?): Boolean {
		if (url == null) return false
		// Accepts either http or https and checks only the start of the url.
		return url.startsWith("http://" + "landscape" + ".weatherapp") || url.startsWith("https://" + "landscape" + ".weatherapp")
	}


	@JvmStatic
	fun isLandscapeCommentoUrl(url: String?): Boolean {
		// The marker may appear anywhere in the url, as long as the url passes isLandscapeUrl.
		return if (url == null) false else isLandscapeUrl(url) && url.contains("#commento")
	}

	fun getLandscapeBaseUrl(serverHost: String? = null): String {
		return getServerUrl(serverHost) + "/l"
	}

	@JvmStatic
	fun parseShortId(fullId: String): String {
		return checkNotNull(PathUtils.getBaseName(fullId))
	}

	fun randomiseLandscapeScriptUrl(host: String?): String {
		return getServerUrl(host) + "/api/randomize_landscape"
	}

	/**
	 * The randomize script asked for a landscape other than [landscapeId] and the [history]. The
	 * code names no query keys: they are the parameters' own names (a reading, named in the README).
	 */
	fun resolveRandomVistaUrl(landscapeId: String, history: List<String>): String {
		// Both values are URL-encoded, with history joined by commas before encoding; the current
		// host is used.
		return randomiseLandscapeScriptUrl(null) + "?landscapeId=" + URLEncoder.encode(landscapeId, "UTF-8") +
			"&history=" + URLEncoder.encode(history.joinToString(","), "UTF-8")
	}
}
