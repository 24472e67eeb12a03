/*
 * Builds an armature in code with a single 100 ms animation named walk and records loopComplete
 * and complete events in order. It drives time with advanceTime and traces the current track's
 * time, first looping and then limited to one play, where the time stops at the duration.
 */
package app.animation;

import static org.junit.Assert.assertEquals;

import app.armature.Armature;
import app.scene.PanelNode;
import app.scene.SliderGroup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.core.event.Event;
import rs.lib.mp.pixi.DisplayObjectContainer;
import scene.AnimationData;

@RunWith(RobolectricTestRunner.class)
public class AnimationStateTest {
    /** A looping track wraps at its duration and tells listeners once per wrap; a track played once completes. */
    @Test
    public void trackWrapsAndCompletes() {
        AnimationData walk = new AnimationData();
        walk.setName("walk");
        walk.setDuration(100);
        SliderGroup timeline = new SliderGroup();
        timeline.setName("leg");
        timeline.addFrame(new PanelNode());
        walk.addTransformTimeline(timeline);
        // Each listener appends the event type, so events keeps the order in which the armature
        // fired them.
        Armature armature = new Armature(new DisplayObjectContainer());
        List<String> events = new ArrayList<>();
        armature.addEventListener("loopComplete", e -> events.add(((Event) e).type));
        armature.addEventListener("complete", e -> events.add(((Event) e).type));
        armature.getAnimationState().setData(Collections.singletonList(walk));

        armature.getAnimationState().playTrack("walk");
        armature.advanceTime(250);
        // 250 ms on a 100 ms loop leaves 250 mod 100 = 50, and this one advance adds a single
        // loopComplete.
        assertEquals(50f, armature.getAnimationState().currentTrack().getTime(), 0f);
        assertEquals(Collections.singletonList("loopComplete"), events);

        armature.getAnimationState().currentTrack().setPlayTimes(1);
        // From 50, another 60 ms reaches 110, past the 100 ms end of the track that now plays
        // once, so the time stops at 100 and complete follows.
        armature.advanceTime(60);
        assertEquals(List.of("loopComplete", "complete"), events);
        assertEquals(100f, armature.getAnimationState().currentTrack().getTime(), 0f);
        // a completed track tells it once, however long the armature goes on
        armature.advanceTime(30);
        assertEquals(List.of("loopComplete", "complete"), events);
    }
}
