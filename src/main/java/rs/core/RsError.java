package rs.core;

/**
 * The error a task or a load ends with: a short id that code tests ("error", "noConnection",
 * "outOfMemory", ...), a message that may be shown to the user, and details for the log.
 */
public class RsError extends Exception {
    private final String id;
    private String details;
    private String linkTitle;
    private String linkUrl;
    private String kind;

    public RsError(String id) {
        this(id, null, null);
    }

    public RsError(String id, String message) {
        this(id, message, null);
    }

    public RsError(String id, String message, String details) {
        super(message);
        this.id = id;
        this.details = details;
    }

    /**
     * Wraps a caught exception; its class name is the id.
     */
    public RsError(Throwable cause, String message) {
        super(message, cause);
        this.id = cause.getClass().getSimpleName();
    }

    /**
     * A copy of another error, with its id, message, details and cause.
     */
    public RsError(RsError other) {
        super(other.getMessage(), other.getCause());
        this.id = other.id;
        this.details = other.details;
    }

    public String getId() {
        return id;
    }

    /** A link the user may follow about this error: its title and its URL. */
    public void setLink(String title, String url) {
        this.linkTitle = title;
        this.linkUrl = url;
    }

    /**
     * What kind of failure this is beyond its id (MultipartUploadTask marks an internet access
     * lock with it).
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String toString() {
        String s = "RsError id=" + id + ", message=" + getMessage();
        if (details != null) s += ", details=" + details;
        return s;
    }

    /** The error's heading above its message (the sky mask screen shows it): no other title is given anywhere, so its id. */
    public String getTitle() {
        return id;
    }
}
