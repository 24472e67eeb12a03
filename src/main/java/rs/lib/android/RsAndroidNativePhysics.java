/*
 * Singleton PhysicsWorld whose methods are all native. Worlds, bodies and joints are kept in
 * native code. Java sees them only as long handles returned by createWorld, createBody and
 * createJointBall, and passes those handles back into later calls. Calling any method before a
 * library providing these natives is loaded throws UnsatisfiedLinkError.
 */
package rs.lib.android;

import spine.bridge.PhysicsWorld;

public final class RsAndroidNativePhysics implements PhysicsWorld {
    public static final RsAndroidNativePhysics INSTANCE = new RsAndroidNativePhysics();

    private RsAndroidNativePhysics() {
    }

    @Override
    public native void addBoxShape(long bodyHandle, float width, float height, float density);

    @Override
    public native void addConvexShape(long bodyHandle, float[] vertices, float density);

    @Override
    public native void addPlaneShape(long bodyHandle, float offset);

    @Override
    public native void applyTorque(long bodyHandle, float torque);

    @Override
    public native void clearWorld(long worldHandle);

    /**
     * Takes the world handle first and returns the new body's handle; the eight tuning floats
     * reach native code unchecked.
     */
    @Override
    public native long createBody(
            long worldHandle,
            float density,
            float restitution,
            float friction,
            float quadT,
            float angularDamping,
            float linearDamping,
            float linearDampingThreshold,
            float angularDampingThreshold);

    /**
     * Links two body handles with one anchor point each and returns a long handle of the kind
     * setJointLengthFactor takes.
     */
    @Override
    public native long createJointBall(long bodyHandleA, long bodyHandleB, float anchorAX, float anchorAY, float anchorBX, float anchorBY);

    @Override
    public native long createWorld(float gravityX, float gravityY);

    @Override
    public native void destroyWorld(long worldHandle);

    @Override
    public native float[] getBodyTransform(long bodyHandle);

    @Override
    public native void setBodyPosition(long bodyHandle, float x, float y);

    @Override
    public native void setJointLengthFactor(long jointHandle, float factor);

    @Override
    public native void setWind(long worldHandle, float windX, float windY);

    @Override
    public native void updateWorld(long worldHandle, float deltaTime);
}
