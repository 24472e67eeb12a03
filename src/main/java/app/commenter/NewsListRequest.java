/*
 * Builds the JSON body for a paged news list request. It takes the parent request's JSON and adds
 * sort, page and per_page fields. The sort order defaults to "newest", and page and perPage stay 0
 * until they are set.
 */
package app.commenter;

import kotlin.collections.MapsKt;

import java.util.Map;

import kotlinx.serialization.json.JsonObject;

import util.json.JsonUtils;

public final class NewsListRequest extends PageRequest {
    private String sortOrder = "newest";
    private int perPage;
    private int page;

    public NewsListRequest() {}

    public final void setPage(int i) {
        this.page = i;
    }

    public final void setPerPage(int i) {
        this.perPage = i;
    }

    public final void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public JsonObject toJson() {
        // The parent's JsonObject is copied into a mutable map, so the fields below are added to
        // the copy and a new JsonObject is built from it.
        JsonObject jsonObject = super.toJson();
        Map mutableMap = MapsKt.toMutableMap(jsonObject);
        JsonUtils.putString(mutableMap, "sort", this.sortOrder);
        JsonUtils.putInt(mutableMap, "page", this.page);
        JsonUtils.putInt(mutableMap, "per_page", this.perPage);
        return new JsonObject(mutableMap);
    }
}
