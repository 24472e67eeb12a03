/*
 * Draws rectangles through a VertexBuffer, with each vertex holding a 2-float position and a
 * 2-float texture coordinate. draw() maps the whole 0..1 texture onto the given rectangle.
 */
package app.gl

import rs.lib.mp.pixi.Rectangle

class QuadRenderer {
	private val vertexCount = 4
	private val vertexBuffer = VertexBuffer()

	init {
		vertexBuffer.attributes.add(Pair(2, GlTypes.floatType()))
		vertexBuffer.attributes.add(Pair(2, GlTypes.floatType()))
	}

	fun clear() {
		vertexBuffer.release()
	}

	fun draw(x: Float, y: Float, width: Float, height: Float) {
		drawQuad(Rectangle(x, y, width, height), Rectangle(0f, 0f, 1f, 1f))
	}

	fun drawQuad(transform: Rectangle, tex_transform: Rectangle) {
		// The order is (x, y), (right, y), (x, bottom), (right, bottom), each followed by its
		// matching texture corner.
		val vertices = floatArrayOf( //x, y, u, v
				transform.x, transform.y, tex_transform.x, tex_transform.y, transform.right, transform.y, tex_transform.right, tex_transform.y, transform.x, transform.bottom, tex_transform.x, tex_transform.bottom, transform.right, transform.bottom, tex_transform.right, tex_transform.bottom)

		vertexBuffer.draw(vertices, vertexCount, -1)
	}
}
