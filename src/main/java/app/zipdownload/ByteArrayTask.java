/*
 * Reload task base that carries a byte array, null until setData is called, and is built on the
 * thread controller from Clock.
 */
package app.zipdownload;

import rs.core.task.ReloadTask;

import app.util.Clock;

public abstract class ByteArrayTask extends ReloadTask {

    private byte[] data;

    public ByteArrayTask() {
        super(Clock.threadController());
    }

    public final byte[] getData() {
        return data;
    }

    public final void setData(byte[] value) {
        this.data = value;
    }
}
