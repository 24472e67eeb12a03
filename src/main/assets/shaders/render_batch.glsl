// The batch renderer's program (rs.lib.mp.pixi.BatchRenderer), in its plainest working form: attrib0 position (px),
// attrib1 texture coordinate, attrib2 colour (multiplied), attrib3 colour offset (added). PMA: the texture's colours
// carry their alpha; WITH_DISCARD: clear texels are dropped.
uniform mat4 uMVMatrix;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec4 attrib2;
attribute vec4 attrib3;
varying vec2 vUv;
varying vec4 vColor;
varying vec4 vOffset;
void main() {
    vUv = attrib1;
    vColor = attrib2;
    vOffset = attrib3;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
#include <fragment_out.glsl>
uniform sampler2D tex0;
varying vec2 vUv;
varying vec4 vColor;
varying vec4 vOffset;
void main() {
    vec4 c = texture(tex0, vUv);
#ifdef WITH_DISCARD
    if (c.a < 0.01) discard;
#endif
#ifdef PMA
    c.rgb /= max(c.a, 0.001);
#endif
    gl_FragColor = c * vColor + vOffset;
}
