// A filled circle or a ring (rs.lib.mp.pixi.CircleObject), in its plainest working form: attrib0 a corner of its
// quad; uData[0] its colour (alpha premultiplied), uData[1] its centre in window pixels (y up), radius and ring
// thickness (0: filled).
#include <quad_vertex.glsl>
[FS]
#include <fragment_out.glsl>
uniform vec4 uData[2];
void main() {
    float d = distance(gl_FragCoord.xy, uData[1].xy);
    float inner = uData[1].w > 0.0 ? uData[1].z - uData[1].w : -1.0;
    gl_FragColor = uData[0] * clamp(uData[1].z - d + 0.5, 0.0, 1.0) * clamp(d - inner + 0.5, 0.0, 1.0);
}
