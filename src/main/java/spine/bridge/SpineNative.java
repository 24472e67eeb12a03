/*
 * Declares the native Spine calls, grouped by what they address. Long pointers address skeletons,
 * skins, bones, animation states, track entries and animation data. Int manager and skeleton
 * indices address the loading, bone, color, bounds and rendering calls. Calls that return a long,
 * such as animStateSetAnimation, give the type the trackEntry calls take. Output is written into
 * caller arrays whose names give their length, such as dstVector3 or params6, and listeners are
 * registered together with a manager id.
 */
package spine.bridge;

import rs.lib.mp.spine.SpineAnimationStateListener;

/**
 * Native Spine interop for managers, skeletons, animation states and rendering.
 */
public interface SpineNative {
    /**
     * Returns a long handle, while loadSkeleton, freeSkeleton and setSkeleton take their sm
     * argument as an int.
     */
    long createSpineManager(String baseDir);
    void destroySpineManager(long sm);

    /**
     * A skin can be set by name or, through skeletonSetSkinObj, by a long skin pointer like those
     * from skeletonFindSkin or createCompositeSkin.
     */
    String skeletonGetSkin(long ptr);
    void skeletonSetSkin(long ptr, String skinName);
    void skeletonSetSkinObj(long ptr, long skinPtr);

    /**
     * SpineBone wraps a long like this one and treats 0 as a null bone.
     */
    long skeletonFindBone(long ptr, String boneName);
    long skeletonFindSkin(long ptr, String skinName);
    void skeletonSetAttachment(long ptr, String slotName, String attachmentName);

    boolean skeletonHasSlot(long ptr, String slotName);
    int skeletonGetSlotCount(long ptr);
    String skeletonGetSlotAt(long ptr, int index);

    /**
     * Takes file paths as well as in-memory skeleton and atlas buffers, plus a long array for
     * atlas handles; its int result has the type that freeSkeleton and setSkeleton take as idx.
     */
    int loadSkeleton(int sm, long flags, String skelFilePath, String[] atlasFilePaths, byte[] skelBuffer,
                     byte[][] atlasBuffers, long[] hAtlases);
    int freeSkeleton(int idx, int sm, boolean disposeAtlases);
    void setSkeleton(int idx, int sm, String skeletonName, long[] hAtlases);

    void skeletonSetToSetupPose(long pSkeletonData);

    /**
     * loop is an int in the add and set calls, while trackEntrySetLoop takes a boolean.
     */
    long animStateAddAnimation(long pAnimState, int trackIndex, int loop, String animName, boolean hasEvents, float defaultMix);
    long animStateAddEmptyAnimation(long pAnimState, int trackIndex, int loop, float mixDuration, float delay);

    void trackEntrySetTimeScale(long pTrackEntry, float timeScale);
    void trackEntrySetReverse(long pTrackEntry, boolean value);
    void trackEntrySetMixDuration(long pTrackEntry, float value);
    void trackEntrySetAlpha(long pTrackEntry, float value);
    /**
     * Listeners are passed with a manager id, here and in animStateSetListener.
     */
    void trackEntrySetListener(long pTrackEntry, int managerId, SpineAnimationStateListener listener);
    void trackEntrySetAnimationLast(long pTrackEntry, float value);
    void trackEntrySetDelay(long pTrackEntry, float value);
    void trackEntrySetAnimationStart(long pTrackEntry, float start);
    void trackEntrySetAnimationEnd(long pTrackEntry, float end);
    void trackEntrySetLoop(long pTrackEntry, boolean value);
    void trackEntrySetMixTime(long pTrackEntry, float mixTime);
    void trackEntrySetTrackTime(long pTrackEntry, float trackTime);
    void trackEntrySetTrackEnd(long pTrackEntry, float trackEnd);
    void trackEntrySetShortestRotation(long pTrackEntry, boolean value);

    boolean trackEntryIsComplete(long pTrackEntry);
    String trackEntryGetAnimationName(long pTrackEntry);
    float trackEntryGetAnimationStart(long pTrackEntry);
    float trackEntryGetAnimationEnd(long pTrackEntry);
    float trackEntryGetTrackTime(long pTrackEntry);
    float trackEntryGetTrackRemainingTime(long pTrackEntry);

    void animStateClearTrack(long pAnimState, int trackIndex);
    void animStateClearTracks(long pAnimState);
    void animStateDisableQueue(long pAnimState);
    void animStateEnableQueue(long pAnimState);
    long animStateSetAnimation(long pAnimState, int trackIndex, int loop, String animName, boolean hasEvents);
    long animStateSetEmptyAnimation(long pAnimState, int trackIndex, int loop, float mixDuration);
    void animStateSetEmptyAnimations(long pAnimState, int trackIndex, float mixDuration);

    void animStateSetTimeScale(long pAnimState, float timeScale);
    void animStateSetListener(long pAnimState, int managerId, SpineAnimationStateListener listener);

    /**
     * Gives a long track entry for one track index, the same type the set and add calls return.
     */
    long animStateGetCurrent(long pAnimState, int trackIndex);
    boolean animStateHasAnimation(long pAnimState, int managerId, String animName);
    float animStateGetAnimationDuration(long pAnimState, int managerId, String animName);

    void animDataSetMix(long pAnimationData, String fromAnim, String toAnim, float duration);
    void animDataSetDefaultMix(long pAnimationData, float mix);
    void animDataAddEvent(long pAnimationData, String eventName, int intValue, String stringValue);

    /**
     * These bone calls find the bone by manager id, skeleton index and name, not by the bone
     * pointer that SpineBone uses; results go into dstVector3 or dstVector2.
     */
    void getBonePosition(int managerId, int skeletonIdx, String boneName, float[] dstVector3);
    void setBonePosition(int managerId, int skeletonIdx, String boneName, float x, float y);
    void getBonePositionForTime(int managerId, int skeletonIdx, String boneName, float animationStartSeconds, float[] dstVector2);
    void setBoneScale(int managerId, int skeletonIdx, String boneName, float scaleX, float scaleY);

    /**
     * setColorTransform and setSlotColorTransform both take two four-float arrays, cm4 and ca4.
     */
    void setColorTransform(int managerId, int skeletonIdx, float[] cm4, float[] ca4);
    void setSlotColor4(int managerId, int skeletonIdx, String slotName, float[] colorArray4);

    void attachSkeletonToSlot(int sloutManId, int slotSkeletonIdx, String sn, String sna, float am4_1, float am4_2,
                              float am4_3, float am4_4, float x, float y, float angle, int duration, int filterId,
                              float delta, boolean isFilter);

    void setSlotColorTransform(int managerId, int skeletonIdx, String slotName, float[] cm4, float[] ca4, boolean updateWorldTransform);
    void getBounds(int managerId, int skeletonIdx, int rendererId, float[] dstVector5);

    /**
     * Frame calls take int arguments, including the delta passed to update.
     */
    void renderSkeleton(int texture, int id, int fps);
    void update(int idx, int delta, float depth);

    /**
     * Writes six floats into params6 and also returns an int.
     */
    int getSlotAtlasRegion(int managerId, int skeletonIdx, String name, float[] params6);

    /**
     * Composite skins are made by name, filled with skinAddChild and freed with
     * destroyCompositeSkin.
     */
    long createCompositeSkin(String skinName);
    void destroyCompositeSkin(long pSkin);
    void skinAddChild(long pSkin, long pChildSkin);

    /**
     * Getters name the pointer pSpineBoneData and setters name it pSpineBone, yet SpineBone passes
     * one cptr to both.
     */
    float boneGetX(long pSpineBoneData);
    void boneSetX(long pSpineBone, float v);
    float boneGetY(long pSpineBoneData);
    void boneSetY(long pSpineBone, float v);
    float boneGetScale(long pSpineBoneData);
    void boneSetScaleX(long pSpineBone, float v);
    void boneSetScaleY(long pSpineBone, float v);
    float boneGetWorldX(long pSpineBone);
    void boneSetWorldX(long pSpineBone, float v);
    float boneGetWorldY(long pSpineBone);
    void boneSetWorldY(long pSpineBone, float v);
    boolean boneIsActive(long pSpineBoneData);
    void boneSetActive(long pSpineBone, boolean v);

    /**
     * Skeleton scale is set per axis, like bone scale.
     */
    void skeletonSetScaleX(long pSkeleton, float v);
    void skeletonSetScaleY(long pSkeleton, float v);
}
