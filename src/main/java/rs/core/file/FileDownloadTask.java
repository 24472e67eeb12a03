/*
 * The download runs on OkHttp's own threads once doStart enqueues the request. A failed call ends
 * the task at once through the thread-safe error finish. A response is read and written on the
 * callback thread, and its outcome is handed to the task's thread controller to finish there.
 * doCancel cancels the call, and a failure caused by that is ignored.
 */
package rs.core.file;

import java.io.IOException;

import kotlin.Unit;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rs.core.RsError;
import rs.core.net.HttpError;
import rs.core.task.Task2;

/**
 * Downloads a file into a folder, under the file name of its url. The file is written whole or not
 * at all: the bytes go to a temporary file that is renamed when the download is complete.
 */
public class FileDownloadTask extends Task2 {
    /**
     * One client serves every download task, so they share its connections and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final String url;
    private final FileRef targetFolder;
    /**
     * Set by doStart and null before it; doCancel reads it.
     */
    private Call call;

    public FileDownloadTask(String url, FileRef targetFolder) {
        this.url = url;
        this.targetFolder = targetFolder;
    }

    public String getUrl() {
        return url;
    }

    public FileRef getTargetFolder() {
        return targetFolder;
    }

    /**
     * Built anew on each call from the folder path and the name PathUtils takes from the url.
     */
    public FileRef getTargetFile() {
        return new FileRef(targetFolder.getPath(), PathUtils.INSTANCE.getFileName(url));
    }

    @Override
    public void doStart() {
        call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancelling makes OkHttp fail the call, and the task is already cancelled, so no
                // error is reported.
                if (call.isCanceled()) return;
                errorFinishThreadSafe(new RsError("noConnection", "No connection", e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                RsError error = null;
                // Try-with-resources closes the body on every path, which releases the connection.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        // A status outside 2xx, or no body, becomes an HttpError carrying the
                        // status code, for example 404.
                        error = new HttpError(response.code(), "Server error", response.message());
                    } else {
                        FileRef target = getTargetFile();
                        String tempPath = target.getPath() + ".part";
                        // The rename is tried only after the write succeeds, and either failure
                        // reports the target path as details.
                        if (!FileLoader.writeBytes(tempPath, body.bytes()) || !new FileRef(tempPath).renameTo(target)) {
                            error = new RsError("error", "File write error", target.getPath());
                        }
                    }
                } catch (IOException e) {
                    // Reading body.bytes() can throw when the connection breaks mid-transfer.
                    error = new RsError("noConnection", "No connection", e.getMessage());
                }
                // A final copy, so the lambda can capture it.
                RsError result = error;
                getThreadController().runOnThread(() -> {
                    // Checked on the task's thread, since a cancel or another finish may have come
                    // while the body was read.
                    if (isCancelled() || isFinished()) return Unit.INSTANCE;
                    if (result != null) {
                        errorFinish(result);
                    } else {
                        done();
                    }
                    return Unit.INSTANCE;
                });
            }
        });
    }

    @Override
    protected void doCancel() {
        if (call != null) call.cancel();
    }
}
