package rs.core.json;

import java.io.IOException;
import java.util.Map;

import kotlin.Unit;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.json.JsonObject;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rs.core.RsError;
import rs.core.file.FileLoader;
import rs.core.file.StoragePaths;
import rs.core.net.HttpError;
import rs.core.task.Task2;

/**
 * Loads a JSON document from its url. An http(s) url is fetched over the network, by POST when a
 * body is given; any other url ("assets://", "cache://", "file://" or a path) is read from the
 * app's storage. {@link #doJsonComplete()} runs once the document is parsed; the task then
 * finishes, unless the subclass has finished it with an error. A failed fetch, an error status or
 * text that is no JSON finishes the task with an error.
 */
public class JsonTask extends Task2 {
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final Json LENIENT = JsonKt.Json(Json.Default, builder -> {
        builder.setLenient(true);
        return Unit.INSTANCE;
    });

    private String url;
    private JsonElement body;
    private Map<String, String> headers;
    private boolean manual;
    private boolean lenient;
    private String responseBody;
    private JsonElement json;
    private Call call;

    public JsonTask() {
    }

    public JsonTask(String url) {
        this.url = url;
    }

    public JsonTask(String url, JsonElement body) {
        this.url = url;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * The user asked for this load himself.
     */
    public boolean getManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    /**
     * Accepts JSON with unquoted keys and strings.
     */
    public boolean isLenient() {
        return lenient;
    }

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    /**
     * The text that was loaded, null until it is.
     */
    public String getResponseBody() {
        return responseBody;
    }

    public JsonElement getJson() {
        return json;
    }

    public JsonElement getJsonElement() {
        return json;
    }

    public JsonObject getJsonObject() {
        return json instanceof JsonObject ? (JsonObject) json : null;
    }

    public JsonArray getJsonArray() {
        return json instanceof JsonArray ? (JsonArray) json : null;
    }

    public static boolean isHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Runs when the document has been parsed into {@link #getJson()}.
     */
    protected void doJsonComplete() {
    }

    /**
     * Runs first on start: a subclass may set the url here.
     */
    protected void doInit() {
    }

    @Override
    public void doStart() {
        doInit();
        String url = this.url;
        if (url == null) throw new IllegalStateException("JsonTask.url is null");
        if (!isHttp(url)) {
            String text = FileLoader.readText(url.startsWith("assets://") ? url : StoragePaths.resolvePath(url));
            if (text == null) {
                errorFinish(new RsError("fileNotFound", "File not found", url));
                return;
            }
            onTextLoaded(text);
            return;
        }
        Request.Builder request = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.header(entry.getKey(), entry.getValue());
            }
        }
        if (body != null) {
            request.post(RequestBody.create(body.toString(), JSON_TYPE));
        }
        call = client.newCall(request.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return;
                errorFinishThreadSafe(new RsError("noConnection", "No connection", e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text = null;
                IOException readError = null;
                try (ResponseBody responseBody = response.body()) {
                    if (responseBody != null) text = responseBody.string();
                } catch (IOException e) {
                    readError = e;
                }
                String bodyText = text;
                IOException error = readError;
                getThreadController().runOnThread(() -> {
                    if (isCancelled() || isFinished()) return Unit.INSTANCE;
                    if (!response.isSuccessful()) {
                        errorFinish(new HttpError(response.code(), "Server error", response.message()));
                    } else if (error != null) {
                        errorFinish(new RsError("noConnection", "No connection", error.getMessage()));
                    } else {
                        onTextLoaded(bodyText == null ? "" : bodyText);
                    }
                    return Unit.INSTANCE;
                });
            }
        });
    }

    private void onTextLoaded(String text) {
        responseBody = text;
        try {
            json = (lenient ? LENIENT : Json.Default).parseToJsonElement(text);
        } catch (RuntimeException e) {
            errorFinish(new RsError("parseError", "Invalid data", e.getMessage()));
            return;
        }
        doJsonComplete();
        if (isRunning() && getError() == null) done();
    }

    @Override
    protected void doCancel() {
        if (call != null) call.cancel();
    }
}
