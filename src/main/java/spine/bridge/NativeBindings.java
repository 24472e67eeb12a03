/*
 * Root native interface that hands out the Spine, physics and image-codec interfaces, plus a
 * pointer check and two flag routines that work on arrays the caller supplies.
 */
package spine.bridge;

public interface NativeBindings {
    SpineNative getSpine();
    PhysicsWorld getPhysics();
    ImageCodec getImageCodec();

    boolean checkConsistency(long ptr);

    void flagSimulate(float dt, float initialWind, float[] coefficient, float[] density, float[] friction,
                      float[] velocity, float[] angularVelocity, float[] rotation, int[] polyIndexes);

    void flagUpdateVertices(float lastTriangle, float start, float[] verts, float[] generated, short[] triangles);
}
