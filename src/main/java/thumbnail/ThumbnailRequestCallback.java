package thumbnail;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

/**
 * Picasso load hook, plus progress reported as a percent and a completion signal.
 */
public interface ThumbnailRequestCallback {
	void load(RequestCreator creator, Callback callback);
	void onProgress(int percent);
	void onComplete();
}
