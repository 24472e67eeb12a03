precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
