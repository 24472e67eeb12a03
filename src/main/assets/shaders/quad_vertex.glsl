uniform mat4 uMVMatrix;
attribute vec2 attrib0;
void main() {
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
