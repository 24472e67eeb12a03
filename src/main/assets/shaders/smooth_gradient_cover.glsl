// A cover whose colour fades over its height (app.indicators.GradientCover), in its plainest working form: uColor
// its colour and alpha, uData its top in window pixels (y up) and its height; DIRECTION 4 (up) fades out towards
// the top, 3 (down) towards the bottom.
#include <quad_vertex.glsl>
[FS]
#include <fragment_out.glsl>
uniform vec4 uColor;
uniform vec4 uData;
void main() {
    float t = clamp((uData.y - gl_FragCoord.y) / uData.z, 0.0, 1.0);
#if DIRECTION == 3
    t = 1.0 - t;
#endif
    gl_FragColor = vec4(uColor.rgb, uColor.a * t);
}
