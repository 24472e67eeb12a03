// The wallpaper's dark background under the status bar (app.indicators.TopCoverRenderable), in its plainest working
// form: uColor its colour and alpha, uData its left and top in window pixels (y up) and its height; it fades out
// towards its bottom (INVERSE: towards its top). uFactors, the fade's shape, is shown nowhere, so it is not read.
#include <quad_vertex.glsl>
[FS]
#include <fragment_out.glsl>
uniform vec4 uColor;
uniform vec4 uData;
void main() {
    float t = clamp((uData.y - gl_FragCoord.y) / uData.z, 0.0, 1.0);
#ifndef INVERSE
    t = 1.0 - t;
#endif
    gl_FragColor = vec4(uColor.rgb, uColor.a * t);
}
