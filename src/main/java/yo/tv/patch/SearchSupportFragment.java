package yo.tv.patch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Leanback's search fragment whose automatic start of voice recognition can be switched off: with
 * autoStartRecognition false (set before onCreateView) the text editor keeps the focus.
 */
public class SearchSupportFragment extends androidx.leanback.app.SearchSupportFragment {
    protected boolean autoStartRecognition = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // An external query, here an empty one, is what cancels leanback's pending auto start.
        if (!autoStartRecognition) setSearchQuery("", false);
        return view;
    }
}
