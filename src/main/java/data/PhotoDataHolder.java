package data;

import photo2.PhotoData;

/**
 * The sky eraser's screens get the edited landscape's photo data from their activity: what it holds now, or
 * loaded (after a delay, in full resolution or for editing) and handed to a callback.
 */
public interface PhotoDataHolder {
    PhotoData getPhotoData();

    void loadPhotoData(int delayMs, boolean fullResolution, Callback callback);

    interface Callback {
        void onLoaded(PhotoData photoData);
    }
}
