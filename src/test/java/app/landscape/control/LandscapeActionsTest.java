/*
 * Follows a picked photo through LandscapeActions. onPhotoSelected emits an open-activity request
 * that carries the photo's url, and each eraser result is routed by its two flags to either the
 * create listeners or the edit listeners. All three signals get list-backed listeners before any
 * call, so every emission is captured.
 */
package app.landscape.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.eraser.LandscapeResult;
import app.map.MapRequest;
import app.settings.LandscapeEditorResult;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandscapeActionsTest {
    @Test
    public void photoOpensSkyEraserAndItsAnswerCreatesOrEdits() {
        LandscapeActions actions = new LandscapeActions();
        List<MapRequest> requests = new ArrayList<>();
        List<LandscapeEditorResult> created = new ArrayList<>();
        List<LandscapeEditorResult> edited = new ArrayList<>();
        actions.getOnOpenActivity().add(requests::add);
        actions.getOnCreateResult().add(created::add);
        actions.getOnEditResult().add(edited::add);

        actions.onPhotoSelected("content://photos/1");
        // The request code for the photo pick is pinned to 4.
        assertEquals(4, requests.get(0).getCode());
        assertEquals("content://photos/1", requests.get(0).getUrl());

        // A true first flag yields a create result and a true second flag an edit result; with
        // both flags false and a null id, nothing reaches either list.
        actions.onEraserResult(new LandscapeResult(true, false, "author.1"));
        actions.onEraserResult(new LandscapeResult(false, true, "author.2"));
        actions.onEraserResult(new LandscapeResult(false, false, null));
        assertEquals(1, created.size());
        assertEquals("author.1", created.get(0).landscapeId);
        assertEquals(1, edited.size());
        assertEquals("author.2", edited.get(0).landscapeId);
        // The created result carries only the landscape id; its name stays null.
        assertNull(created.get(0).name);
    }
}
