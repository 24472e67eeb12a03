package rs.core.file;

import rs.core.RsError;

/**
 * The text read from a file, or the error that stopped the read; both are null when the file
 * was not found.
 */
public class ZipContent {
    private final String text;
    private final RsError error;

    public ZipContent(String text, RsError error) {
        this.text = text;
        this.error = error;
    }

    public String getText() {
        return text;
    }

    public RsError getError() {
        return error;
    }
}
