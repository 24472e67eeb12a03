/*
 * Answers search suggestion queries for locations. Each query takes the last URI path segment as
 * the search term, fetches a JSON array of matches from the location server with OkHttp, and turns
 * each match into a MatrixCursor row using the SearchManager suggestion columns. The server URL
 * and language are read on the first query and kept in fields for later ones. A lock on internet
 * access, no connectivity, an HTTP failure or an unparseable body becomes one error row, which is
 * left out when the authority contains ".tv". The provider is read-only.
 */
package yo.host.ui.location.organizer;

import app.thumbnail.DrawableResources;

import i18n.Localizer;

import app.http.transfer.InternetLockManager;
import app.http.transfer.TransferManager;

import app.server.ServerUrlConfig;
import app.server.SuggestionUrl;

import app.util.CacheBuster;

import logging.Logger;
import runtime.AppRuntime;

import util.json.JsonUtils;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.core.RsError;

import yo.app.R;

public class LocationSuggestionProvider extends ContentProvider {
	/**
	 * Stays null until the first query; if the config returns null, query returns null and the
	 * lookup is tried again on the next call.
	 */
	private String myServerUrl;
	private String myLanguage;

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Logger.info("LocationSuggestionProvider.query()");
		if (myServerUrl == null) {
			myServerUrl = ServerUrlConfig.getLocationServerUrl();
			myLanguage = Localizer.normalizeLanguage(Localizer.currentLocale());
		}
		String[] columnNames = {
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA,
				SearchManager.SUGGEST_COLUMN_ICON_1,
				SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
				SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
		};

		MatrixCursor cursor = new MatrixCursor(columnNames);
		Exception error = null;
		boolean isConnected = false;
		int searchImageId = R.drawable.ic_yowindow_card;
		// The typed text is the last path segment, for example a URI ending in
		// /search_suggest_query/Berlin gives "berlin".
		String searchTerm = uri.getLastPathSegment().toLowerCase(Locale.getDefault());

		// When nothing has been typed, the last segment is the query path itself, so the term
		// becomes empty.
		if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(searchTerm)) {
			searchTerm = "";
		}

		JSONArray jSuggests = null;
		String projectAuthority = uri.getAuthority();
		// An authority containing ".tv" suppresses the "nothing found" and error rows, so those
		// clients only see real matches.
		boolean isTv = projectAuthority.indexOf(".tv") != -1;

		// This throws only if the UTF-8 charset is unavailable, in which case no cursor is
		// returned.
		try {
			// the encoded value is not used
			URLEncoder.encode(searchTerm, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			Logger.error(e);
			return null;
		}

		if (myServerUrl == null) {
			Logger.warn("serverUrl is null");
			return null;
		}

		// Terms of three or more characters always go to the server, and shorter ones only when
		// CacheBuster allows them; otherwise, for example with "ab", the cursor is returned with
		// no rows.
		if (CacheBuster.allowsShortQuery(searchTerm) || searchTerm.length() > 2) {
			InputStream inputStream = null;
			ByteArrayOutputStream outputStream = null;
			String searchRequestUrl = SuggestionUrl.buildSuggestionUrl(myServerUrl, searchTerm, myLanguage, 20, "full_search");
			try {
				// Each check is skipped once error is set. A locked state therefore never asks
				// TransferManager, and isConnected stays false, which selects the "Network not
				// available" message below.
				if (InternetLockManager.INSTANCE.isLocked()) {
					RsError lockError = new RsError("internetAccessLocked", "No connection");
					lockError.setDetails("InternetAccessLock");
					error = lockError;
				}
				if (error == null) {
					isConnected = TransferManager.INSTANCE.isConnected();
					if (!isConnected) {
						error = new RsError("noConnection", "No connection");
					}
				}
				if (error == null) {
					Logger.info("LocationSuggestionProvider.query(): urlString=" + searchRequestUrl);


				    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

					// A new client is built for each query, with 2 s to connect and 5 s to read or
					// write, so a slow server ends in an error row instead of a long wait.
					httpClientBuilder.connectTimeout(2, TimeUnit.SECONDS)
							.readTimeout(5, TimeUnit.SECONDS)
							.writeTimeout(5, TimeUnit.SECONDS);
					OkHttpClient okHttpClient = httpClientBuilder.build();

					Request.Builder requestBuilder = new Request.Builder();
					requestBuilder.url(searchRequestUrl);
					Request request = requestBuilder.build();
					Call call = okHttpClient.newCall(request);
					Response response = call.execute();
					if (response == null) {
						Logger.info("LocationSuggestionProvider.query(): response null!");
						error = new Exception("response null!");
					} else {
						Logger.info(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
						if (!response.isSuccessful()) {
							error = new RsError("httpError", "Http error " + response.code());
							// Only the failed response is closed here; on success, the stream
							// wrapping the body is closed in finally.
							response.close();
						} else {
							ResponseBody responseBody = response.body();
							inputStream = new BufferedInputStream(responseBody.byteStream());
							outputStream = new ByteArrayOutputStream();
							// The whole body is read into memory, then decoded as UTF-8 and parsed
							// as a JSON array; malformed text or a top-level object is caught and
							// becomes the error.
							copy(inputStream, outputStream);
							byte[] responseBytes = outputStream.toByteArray();
							Logger.info(String.format("LocationSuggestionProvider.query(): response bytes read %d", responseBytes.length));
							String encoding = "UTF-8";
							try {
								String jsonString = new String(responseBytes, encoding);
								JSONArray responseJSON = new JSONArray(jsonString);
								jSuggests = responseJSON;
							} catch (Exception e) {
								error = e;
							}
						}
					}

				}
			} catch (IOException e) {
				// Timeouts and network failures from execute or from the copy end up here.
				error = e;
				} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if (error == null) {
				// jSuggests is non-null here, because every path that leaves it null also sets
				// error.
				if (jSuggests.length() == 0) {
					if (!isTv) {
						cursor.addRow(LocationSuggestionProvider.createRow("0", Localizer.format("Nothing was found for \"{0}\"", searchTerm), "", "error", DrawableResources.errorIcon, searchImageId));
					}
				} else {
					for (int i = 0, l = jSuggests.length(); i < l; i++) {
						JSONObject jsonObject;

						try {
							jsonObject = (JSONObject) jSuggests.get(i);
							// A missing key throws JSONException, which stops the loop and keeps
							// the rows already added.
							String geonameId = jsonObject.getString("geoname_id");
							String caption = jsonObject.getString("name");
							// In debug builds the id is appended to the caption, so name Paris
							// with id 123 shows as Paris "123".
							if(app.util.BuildConfig.DEBUG) {
								caption += " \"" + geonameId + "\"";
							}
							String data = jsonObject.getString("value");
							// The description is everything after the first ", " in value, so
							// "Paris, Ile-de-France, France" gives "Ile-de-France, France"; a
							// value without a comma gives an empty description.
							int ix = data.indexOf(", ");
							String description = ix == -1 ? "" : data.substring(ix + 2);
							cursor.addRow(LocationSuggestionProvider.createRow(geonameId, caption, description, JsonUtils.toJsonString(jsonObject), DrawableResources.suggestionIcon, searchImageId));
						}
						catch (JSONException e) {
							Logger.error(e);
							break;
						}
					}
				}
			}
			else {
				if (!isTv) {
					String defaultMessage = Localizer.localize("Network error");
					// isConnected is true only when access was unlocked and connectivity was
					// reported, so HTTP, IO and parse failures show "Network error".
					String message = isConnected ? defaultMessage : Localizer.localize("Network not available");
					cursor.addRow(LocationSuggestionProvider.createRow("0", message, "", "error", DrawableResources.errorIcon, searchImageId));
				}
			}
		}
		return cursor;
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1; neither stream is closed here.
	 */
	private void copy(InputStream source, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;

		while ((n = source.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Values must follow the column order declared in query, and every row gets the same content
	 * type.
	 */
	private static Object[] createRow(String id, String text1, String text2, String data, int icon1, int icon2) {
		return new Object[] {
				id,
				text1,
				text2,
				data,
				icon1,
				icon2,
				"application/mime"
		};
	}

	/**
	 * These methods change nothing and return null or 0, so the provider supports queries only.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
