/*
 * Singleton SpineNative whose methods are all native, passing skeletal animation calls to native
 * code. Long handles stand for animation data, animation state, track entries, bones, skeletons,
 * skins and managers. Loaded skeletons are reached by an int skeletonId, mostly paired with an int
 * skeletonHandle. Create and load calls return the handles that later calls take back. The void
 * getters fill a caller's float array, their only way to hand values back. Any call before a
 * library providing these natives is loaded throws UnsatisfiedLinkError.
 */
package rs.lib.android;

import rs.lib.mp.spine.SpineAnimationStateListener;

import spine.bridge.SpineNative;

public final class RsAndroidNativeSpine implements SpineNative {
    /**
     * The private constructor below leaves this as the only instance.
     */
    public static final RsAndroidNativeSpine INSTANCE = new RsAndroidNativeSpine();

    private RsAndroidNativeSpine() {
    }

    @Override
    public native void animDataAddEvent(long handle, String eventName, int time, String stringValue);

    @Override
    public native void animDataSetDefaultMix(long handle, float mix);

    /**
     * Sets a mix duration for one named from/to pair, while animDataSetDefaultMix sets a single
     * value for the whole data handle.
     */
    @Override
    public native void animDataSetMix(long handle, String from, String to, float duration);

    /**
     * Like animStateSetAnimation but with a startTime float added; both take a track index and an
     * int trackDelay and return a long.
     */
    @Override
    public native long animStateAddAnimation(long stateHandle, int trackIndex, int trackDelay, String animName, boolean loop, float startTime);

    /**
     * The empty-animation calls take no name: this one passes a mix and a duration,
     * animStateSetEmptyAnimation only a duration, and animStateSetEmptyAnimations a float delay
     * for a track.
     */
    @Override
    public native long animStateAddEmptyAnimation(long stateHandle, int trackIndex, int trackDelay, float mix, float duration);

    @Override
    public native void animStateClearTrack(long handle, int trackIndex);

    @Override
    public native void animStateClearTracks(long handle);

    @Override
    public native void animStateDisableQueue(long handle);

    @Override
    public native void animStateEnableQueue(long handle);

    @Override
    public native float animStateGetAnimationDuration(long handle, int trackIndex, String animName);

    @Override
    public native long animStateGetCurrent(long handle, int trackIndex);

    @Override
    public native boolean animStateHasAnimation(long handle, int trackIndex, String animName);

    @Override
    public native long animStateSetAnimation(long stateHandle, int trackIndex, int trackDelay, String animName, boolean loop);

    @Override
    public native long animStateSetEmptyAnimation(long stateHandle, int trackIndex, int trackDelay, float duration);

    @Override
    public native void animStateSetEmptyAnimations(long stateHandle, int trackIndex, float delay);

    /**
     * Same parameters as trackEntrySetListener: a state handle plus a track index, not a
     * track-entry handle; the listener object itself is passed into native code.
     */
    @Override
    public native void animStateSetListener(long stateHandle, int trackIndex, SpineAnimationStateListener listener);

    @Override
    public native void animStateSetTimeScale(long stateHandle, float timeScale);

    /**
     * Places one skeleton, given by int id and handle, into a named slot and attachment with
     * position, scale, three rotation values, a crop size in pixels, a time scale and a mirror
     * flag, all passed through unchecked.
     */
    @Override
    public native void attachSkeletonToSlot(
            int skeletonId, int skeletonHandle, String slotName, String attachmentName,
            float positionX, float positionY,
            float scaleX, float scaleY,
            float rotationX, float rotationY, float rotationZ,
            int cropWidthPixels, int cropHeightPixels, float timeScale, boolean mirror);

    /**
     * The bone calls take a long bone handle, such as one from skeletonFindBone, unlike
     * getBonePosition and setBonePosition, which name the bone on an int skeleton pair.
     */
    @Override
    public native float boneGetScale(long handle);

    @Override
    public native float boneGetWorldX(long handle);

    @Override
    public native float boneGetWorldY(long handle);

    @Override
    public native float boneGetX(long handle);

    @Override
    public native float boneGetY(long handle);

    @Override
    public native boolean boneIsActive(long handle);

    @Override
    public native void boneSetActive(long handle, boolean active);

    @Override
    public native void boneSetScaleX(long handle, float scaleX);

    @Override
    public native void boneSetScaleY(long handle, float scaleY);

    @Override
    public native void boneSetWorldX(long handle, float worldX);

    @Override
    public native void boneSetWorldY(long handle, float worldY);

    @Override
    public native void boneSetX(long handle, float x);

    @Override
    public native void boneSetY(long handle, float y);

    /**
     * Takes its manifest as a String, while loadSkeleton's manifest parameter is a long.
     */
    @Override
    public native long createCompositeSkin(String manifest);

    @Override
    public native long createSpineManager(String manifest);

    /**
     * Takes a long of the type createCompositeSkin returns; destroySpineManager below matches
     * createSpineManager the same way.
     */
    @Override
    public native void destroyCompositeSkin(long handle);

    @Override
    public native void destroySpineManager(long handle);

    /**
     * Returns an int from native code; dropTexture is passed along with the skeleton id and bone
     * id.
     */
    @Override
    public native int freeSkeleton(int skeletonId, int boneId, boolean dropTexture);

    @Override
    public native void getBonePosition(int skeletonId, int skeletonHandle, String boneName, float[] outPos);

    @Override
    public native void getBonePositionForTime(int skeletonId, int skeletonHandle, String boneName, float time, float[] outPos);

    @Override
    public native void getBounds(int skeletonId, int skeletonHandle, int slotIndex, float[] outBounds);

    @Override
    public native int getSlotAtlasRegion(int skeletonId, int skeletonHandle, String slotName, float[] outDims);

    /**
     * Receives the atlas as text, the skeleton JSON as bytes, one byte array per texture, bone
     * names and a long array of animations, and returns an int from native code.
     */
    @Override
    public native int loadSkeleton(
            int skeletonId, long manifest, String atlasText, String[] boneNames,
            byte[] skeletonJson, byte[][] textures, long[] animations);

    /**
     * renderSkeleton and update at the end both take skeletonId and slotIndex, then a bone id or a
     * frame delta.
     */
    @Override
    public native void renderSkeleton(int skeletonId, int slotIndex, int boneId);

    @Override
    public native void setBonePosition(int skeletonId, int skeletonHandle, String boneName, float x, float y);

    @Override
    public native void setBoneScale(int skeletonId, int skeletonHandle, String boneName, float scaleX, float scaleY);

    /**
     * Scale and offset arrays apply to the whole skeleton here; setSlotColorTransform takes the
     * same pair for one named slot, plus an animated flag.
     */
    @Override
    public native void setColorTransform(int skeletonId, int skeletonHandle, float[] scale, float[] offset);

    @Override
    public native void setSkeleton(int skeletonId, int skeletonHandle, String animName, long[] animations);

    @Override
    public native void setSlotColor4(int skeletonId, int skeletonHandle, String slotName, float[] color);

    @Override
    public native void setSlotColorTransform(int skeletonId, int skeletonHandle, String slotName, float[] scale, float[] offset, boolean animated);

    @Override
    public native long skeletonFindBone(long handle, String boneName);

    @Override
    public native long skeletonFindSkin(long handle, String skinName);

    @Override
    public native String skeletonGetSkin(long handle);

    /**
     * Pairs with skeletonGetSlotCount to read slot names by index.
     */
    @Override
    public native String skeletonGetSlotAt(long handle, int index);

    @Override
    public native int skeletonGetSlotCount(long handle);

    @Override
    public native boolean skeletonHasSlot(long handle, String slotName);

    @Override
    public native void skeletonSetAttachment(long handle, String slotName, String attachmentName);

    @Override
    public native void skeletonSetScaleX(long handle, float scaleX);

    @Override
    public native void skeletonSetScaleY(long handle, float scaleY);

    @Override
    public native void skeletonSetSkin(long handle, String skinName);

    /**
     * Takes a skin's long handle, of the type createCompositeSkin and skeletonFindSkin return,
     * where skeletonSetSkin takes a skin name.
     */
    @Override
    public native void skeletonSetSkinObj(long handle, long skinHandle);

    @Override
    public native void skeletonSetToSetupPose(long handle);

    @Override
    public native void skinAddChild(long parent, long child);

    @Override
    public native float trackEntryGetAnimationEnd(long handle);

    @Override
    public native String trackEntryGetAnimationName(long handle);

    @Override
    public native float trackEntryGetAnimationStart(long handle);

    @Override
    public native float trackEntryGetTrackRemainingTime(long handle);

    @Override
    public native float trackEntryGetTrackTime(long handle);

    @Override
    public native boolean trackEntryIsComplete(long handle);

    /**
     * This and the trackEntry setters below take one long handle and a value, except
     * trackEntrySetListener.
     */
    @Override
    public native void trackEntrySetAlpha(long handle, float alpha);

    @Override
    public native void trackEntrySetAnimationEnd(long handle, float time);

    @Override
    public native void trackEntrySetAnimationLast(long handle, float time);

    @Override
    public native void trackEntrySetAnimationStart(long handle, float time);

    @Override
    public native void trackEntrySetDelay(long handle, float delay);

    @Override
    public native void trackEntrySetListener(long stateHandle, int trackIndex, SpineAnimationStateListener listener);

    @Override
    public native void trackEntrySetLoop(long handle, boolean loop);

    @Override
    public native void trackEntrySetMixDuration(long handle, float mixDuration);

    @Override
    public native void trackEntrySetMixTime(long handle, float mixTime);

    @Override
    public native void trackEntrySetReverse(long handle, boolean reverse);

    @Override
    public native void trackEntrySetShortestRotation(long handle, boolean shortestRotation);

    @Override
    public native void trackEntrySetTimeScale(long handle, float timeScale);

    @Override
    public native void trackEntrySetTrackEnd(long handle, float trackEnd);

    @Override
    public native void trackEntrySetTrackTime(long handle, float trackTime);

    @Override
    public native void update(int skeletonId, int slotIndex, float deltaTime);
}
