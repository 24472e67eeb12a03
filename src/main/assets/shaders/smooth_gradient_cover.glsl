// A cover whose colour fades over its height (app.indicators.GradientCover), in its plainest working form: uColor
// its colour and alpha, uData its top in window pixels (y up) and its height; DIRECTION 4 (up) fades out towards
// the top, 3 (down) towards the bottom.
uniform mat4 uMVMatrix;
attribute vec2 attrib0;
void main() {
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform vec4 uColor;
uniform vec4 uData;
void main() {
    float t = clamp((uData.y - gl_FragCoord.y) / uData.z, 0.0, 1.0);
#if DIRECTION == 3
    t = 1.0 - t;
#endif
    gl_FragColor = vec4(uColor.rgb, uColor.a * t);
}
