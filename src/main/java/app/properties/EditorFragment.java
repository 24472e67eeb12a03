package app.properties;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.navigation2.FragmentNavigator;
import i18n.Localizer;
import photo2.PhotoData;
import yo.app.R;
import yo.skyeraser.core.editor.PhotoEditor;
import yo.skyeraser.core.editor.PhotoLayer;

/**
 * The sky eraser's editor: the landscape's photo in a PhotoEditor, panned and zoomed by its photo layer. How the sky
 * itself is erased is shown nowhere, so the editor shows the photo; its forward item goes on to the landscape's
 * properties, where the landscape is saved.
 */
public class EditorFragment extends BasePhotoFragment {
    private PhotoEditor editor;

    public EditorFragment() {
        super("EditorFragment");
    }

    @Override
    protected String getTitle() {
        return Localizer.localize("Edit Landscape");
    }

    @Override
    public boolean usesFullResolution() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sky_eraser_editor_fragment, container, false);
        editor = new PhotoEditor(inflater.getContext());
        ((FrameLayout) view.findViewById(R.id.photo_container)).addView(editor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        super.onPhotoDataLoaded(photoData);
        if (photoData.bitmap == null || editor == null) return;
        PhotoLayer layer = new PhotoLayer(requireContext(), editor, photoData.bitmap);
        layer.setListener(new PhotoLayer.PhotoLayerListener() {
            @Override
            public void onTransformChanged() {
                editor.refresh();
            }

            @Override
            public void onInteractionStart() {
            }
        });
        editor.setLayer(layer, photoData.bitmap.getWidth(), photoData.bitmap.getHeight());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward) {
            // the properties save the landscape as they are left
            FragmentNavigator.openFragmentWithSave(getParentFragmentManager(), true, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
