/*
 * Holds a nowcast's url, text and short text, read from a JSON object by key and written back
 * under the same three keys.
 */
package app.weather.model;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonObject;

import util.json.JsonUtils;

public final class Nowcast {
	private String url;
	private String text;
	private String shortText;

	public final String getUrl() {
		return this.url;
	}

	public final void readJson(JsonObject json) {
		if (json == null) {
			this.url = null;
			this.text = null;
			this.shortText = null;
		}
		this.url = JsonUtils.getString(json, "url");
		this.text = JsonUtils.getString(json, "text");
		this.shortText = JsonUtils.getString(json, "shortText");
	}

	public final JsonObject toJson() {
		// LinkedHashMap keeps the output keys in url, text, shortText order.
		LinkedHashMap map = new LinkedHashMap();
		JsonUtils.putString(map, "url", this.url);
		JsonUtils.putString(map, "text", this.text);
		JsonUtils.putString(map, "shortText", this.shortText);
		return new JsonObject(map);
	}

	@Override
	public String toString() {
		return "url=\"" + this.url + "\", text=\"" + this.text + "\", shortText=\"" + this.shortText + "\"";
	}
}
