/*
 * Opens the data a uri names through the context's content resolver and throws an IOException
 * instead of handing back null; toString names the uri.
 */
package graphics.mask;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * The file a uri names, read through the content resolver (content:// and file:// uris).
 */
public final class ContentUriSource extends StreamSource {
    private final Context context;
    private final Uri uri;

    public ContentUriSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        // The resolver may return null here; turning that into an IOException means a caller never
        // gets a null stream.
        if (stream == null) throw new IOException("Can't open " + uri);
        return stream;
    }

    @Override
    public String toString() {
        return "ContentUriSource " + uri;
    }
}
