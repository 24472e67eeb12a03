package thumbnail;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

/**
 * Where a loader's thumbnail goes: a resource shown while loading, the cancel of the request left
 * on the target, and the Picasso request to start with its callback.
 */
public interface ThumbnailRequestCallback {
	void startRequest(RequestCreator creator, Callback callback);
	void showResource(int resId);
	void cancel();
}
