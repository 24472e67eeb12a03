/*
 * Abstract factory that returns a SourceTask for a source type string.
 */
package app.provider;

import app.core.SourceTask;

public abstract class SourceProvider {

    public abstract SourceTask createSource(String sourceType);
}
