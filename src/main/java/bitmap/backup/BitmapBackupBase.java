/*
 * Abstract class that declares no fields or methods, so subclasses gain nothing from it.
 */
package bitmap.backup;

public abstract class BitmapBackupBase {
}
