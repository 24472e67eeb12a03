/*
 * Declares native physics calls addressed by long handles. createWorld gives a world handle, which
 * body and joint creation take. Body handles then carry shapes, position, torque and transform
 * reads, so a world must exist before any body. The nested PhysicsWorldDefaults turns a bit mask
 * into default arguments for createBody.
 */
package spine.bridge;

/**
 * Native physics world, body and joint operations.
 */
public interface PhysicsWorld {
    long createWorld(float gravityX, float gravityY);

    void destroyWorld(long worldHandle);

    void clearWorld(long worldHandle);

    void updateWorld(long worldHandle, float dt);

    void setWind(long worldHandle, float windX, float windY);

    abstract class PhysicsWorldDefaults {
        /** Calls createBody with the default values for the parameters flagged in mask. */
        public static long createBodyWithDefaults(PhysicsWorld world, long worldHandle, float shapeType, float mass,
                                                  float friction, float rollingFriction, float restitution,
                                                  float linearDamping, float angularDamping, float angularFactor,
                                                  int mask, Object marker) {
            // Any non-null marker throws UnsupportedOperationException before createBody is
            // reached.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createBody");
            }
            // Bits 0x10 to 0x100 pick defaults for the last five arguments, while shapeType, mass
            // and friction always pass through. Example: mask 0x30 sends rollingFriction 0 and
            // restitution 1, with the other values as given.
            return world.createBody(worldHandle, shapeType, mass, friction,
                    (mask & 0x10) != 0 ? 0.0F : rollingFriction, (mask & 0x20) != 0 ? 1.0F : restitution,
                    (mask & 0x40) != 0 ? 0.0F : linearDamping, (mask & 0x80) != 0 ? 0.0F : angularDamping,
                    (mask & 0x100) != 0 ? 0.0F : angularFactor);
        }
    }

    long createBody(long worldHandle, float shapeType, float mass, float friction, float rollingFriction,
                    float restitution, float linearDamping, float angularDamping, float angularFactor);

    long createJointBall(long worldHandle, long bodyHandle, float pivotX, float pivotY, float pivotZ,
                         float lengthFactor);

    void setJointLengthFactor(long jointHandle, float factor);

    void setBodyPosition(long bodyHandle, float x, float y);

    void applyTorque(long bodyHandle, float torque);

    float[] getBodyTransform(long bodyHandle);

    void addBoxShape(long bodyHandle, float width, float height, float z);

    void addPlaneShape(long bodyHandle, float offset);

    void addConvexShape(long bodyHandle, float[] points, float groundFriction);
}
