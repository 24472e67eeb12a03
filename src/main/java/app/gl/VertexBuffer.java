/*
 * Manages one OpenGL ES vertex buffer and an optional index buffer. Both are created on the first
 * draw or drawIndexed call and are then refilled only when needed. Callers fill getAttributes()
 * before that first call, because setupBuffers derives the interleaved stride and offsets from it
 * only once. Data set through setData or setIndices is marked dirty and uploaded once; data passed
 * per call is uploaded on every draw. When vertex arrays are supported the pointers are recorded
 * in a vertex array object at setup; otherwise they are reapplied on each draw, so every method
 * needs a current GL context.
 */
package app.gl;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rs.lib.android.RsAndroidNative;
import rs.lib.mp.pixi.GlCapabilities;

public final class VertexBuffer {
	/**
	 * Each pair is (components per vertex, GL component type), and list position i is the
	 * attribute location i.
	 */
	private final List<Pair<Integer, Integer>> attributes = new ArrayList<>();
	/**
	 * When non-null, this stored data takes precedence over the array passed to draw or
	 * drawIndexed.
	 */
	private Object data;
	private short[] indices;
	private boolean vertexDataDirty = true;
	private boolean indexDataDirty = true;
	/**
	 * Zero means the object is not created yet; vertexBuffer == 0 is the check that runs
	 * setupBuffers.
	 */
	private int vertexBuffer;
	private int indexBuffer;
	private int vertexArray;
	// count, type and byte offset of each attribute, three ints per attribute
	private int[] attributeLayout = new int[0];
	private int stride;
	/**
	 * Types missing from this map are sized as 4 bytes by the getOrDefault calls.
	 */
	private final Map<Integer, Integer> typeSizes;
	private int drawMode;

	public VertexBuffer() {
		// Used by draw only; drawIndexed takes its mode as an argument.
		drawMode = GLES20.GL_TRIANGLE_STRIP;
		typeSizes = MapsKt.mapOf(new Pair<>(GlTypes.instance.getByteType(), 1), new Pair<>(GlTypes.instance.getShortType(), 2), new Pair<>(GlTypes.instance.getFloatType(), 4));
	}

	private void setupBuffers(Object data, short[] indices, int usedVertexElements) {
		int[] tmpArray = new int[]{0};
		GLES20.glGenBuffers(1, tmpArray, 0);
		vertexBuffer = tmpArray[0];
		uploadVertices(data, usedVertexElements);
		if (indices != null) {
			GLES20.glGenBuffers(1, tmpArray, 0);
			indexBuffer = tmpArray[0];
			uploadIndices(indices);
		}

		attributeLayout = new int[attributes.size() * 3];
		stride = 0;
		for (Pair<Integer, Integer> attribute : this.attributes) {
			// Example: attributes (2, float) and (4, byte) give a stride of 2*4 + 4*1 = 12 bytes
			// and offsets of 0 and 8.
			stride += (attribute.getFirst() * typeSizes.getOrDefault(attribute.getSecond(), 4));
		}
		int offset = 0;
		for (int i = 0, n = attributes.size(); i < n; i++) {
			attributeLayout[i * 3] = attributes.get(i).getFirst();
			attributeLayout[i * 3 + 1] = attributes.get(i).getSecond();
			attributeLayout[i * 3 + 2] = offset;
			offset += (attributes.get(i).getFirst() * typeSizes.getOrDefault(attributes.get(i).getSecond(), 4));
		}

		// Without vertex array support, vertexArray stays 0 and each draw calls
		// configureAttributePointers instead.
		if (GlCapabilities.INSTANCE.isVertexArraySupported()) {
			GLES30.glGenVertexArrays(1, tmpArray, 0);
			vertexArray = tmpArray[0];
			GLES30.glBindVertexArray(vertexArray);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
			configureAttributePointers();
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			// The element array binding is stored in the vertex array object, so it must be bound
			// before the VAO is unbound; the array buffer can be unbound because
			// glVertexAttribPointer has already captured it.
			if (indexBuffer != 0) GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			GLES30.glBindVertexArray(0);
		}
	}

	private void configureAttributePointers() {
		for (int i = 0, n = this.attributes.size(); i < n; i++) {
			GLES20.glEnableVertexAttribArray(i);
			int size = attributeLayout[i * 3];
			int type = attributeLayout[i * 3 + 1];
			// Only byte attributes are normalized; short and float values reach the shader
			// unscaled.
			boolean normalized = type == GlTypes.instance.getByteType();
			GLES20.glVertexAttribPointer(i, size, type, normalized, stride, attributeLayout[i * 3 + 2]);
		}
	}

	private void uploadIndices(short[] indices) {
		indexDataDirty = false;
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		RsAndroidNative.INSTANCE.glBufferDataS(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, indices, GLES20.GL_STATIC_DRAW);
	}

	private void uploadVertices(Object data, int usedElements) {
		vertexDataDirty = false;
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		if (data instanceof byte[]) {
			// usedElements counts array elements, not bytes, and a negative value uploads the
			// whole array; for example, 30 used floats become 120 bytes. Data of any other type
			// uploads nothing.
			int byteCount = usedElements >= 0 ? usedElements : ((byte[]) data).length;
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteCount, ByteBuffer.wrap((byte[]) data), GLES20.GL_DYNAMIC_DRAW);
		} else if (data instanceof short[]) {
			int byteCount = (usedElements >= 0 ? usedElements : ((short[]) data).length) * 2;
			RsAndroidNative.INSTANCE.glBufferDataS(GLES20.GL_ARRAY_BUFFER, byteCount, (short[]) data, GLES20.GL_DYNAMIC_DRAW);
		} else if (data instanceof float[]) {
			int byteCount = (usedElements >= 0 ? usedElements : ((float[]) data).length) * 4;
			RsAndroidNative.INSTANCE.glBufferDataF(GLES20.GL_ARRAY_BUFFER, byteCount, (float[]) data, GLES20.GL_DYNAMIC_DRAW);
		}
	}

	/**
	 * Zeroing the names makes the next draw run setupBuffers again, which also recomputes the
	 * layout from the current attributes.
	 */
	public void release() {
		if (vertexArray != 0) {
			GLES30.glDeleteVertexArrays(1, new int[]{vertexArray}, 0);
		}
		if (vertexBuffer != 0) {
			GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
		}
		if (indexBuffer != 0) {
			GLES20.glDeleteBuffers(1, new int[]{indexBuffer}, 0);
		}
		vertexBuffer = 0;
		indexBuffer = 0;
		vertexArray = 0;
	}

	/**
	 * Returns the live list; the stride and offsets are only recomputed by setupBuffers.
	 */
	public List<Pair<Integer, Integer>> getAttributes() {
		return attributes;
	}

	/**
	 * A bit value of 4 in defaultsMask marks usedVertexElements as omitted, and it is replaced by
	 * -1, which means the whole array; marker is ignored.
	 */
	public static void draw$default(VertexBuffer vertexBuffer, Object data, int vertexCount, int usedVertexElements, int defaultsMask, Object marker) {
		if ((defaultsMask & 4) != 0) {
			usedVertexElements = -1;
		}
		vertexBuffer.draw(data, vertexCount, usedVertexElements);
	}

	public void draw(Object data, int vertexCount, int usedVertexElements) {
		Object data2 = null;
		if (this.data != null) {
			data2 = this.data;
		} else {
			data2 = data;
		}
		if (data2 == null) {
			throw new IllegalStateException("Required value was null.");
		}

		// Stored data that is already uploaded is not sent again, and without a VAO only its
		// buffer is bound for configureAttributePointers. Per-call data or dirty stored data is
		// uploaded here.
		if (this.vertexBuffer == 0) {
			setupBuffers(data2, null, usedVertexElements);
		} else if (this.data != null && !this.vertexDataDirty) {
			if (this.vertexArray == 0) {
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer);
			}
		} else {
			uploadVertices(data2, usedVertexElements);
		}

		if (this.vertexArray == 0) {
			configureAttributePointers();
			GLES20.glDrawArrays(this.drawMode, 0, vertexCount);
			// The loop starts at 1, so location 0 stays enabled after the draw.
			for (int i = 1, n = this.attributes.size(); i < n; i++) {
				GLES20.glDisableVertexAttribArray(i);
			}
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		} else {
			GLES30.glBindVertexArray(this.vertexArray);
			// Attributes are enabled again while the VAO is bound, because the disable loop below
			// runs on this same VAO.
			for (int i = 0, n = this.attributes.size(); i < n; i++) {
				GLES20.glEnableVertexAttribArray(i);
			}
			GLES20.glDrawArrays(this.drawMode, 0, vertexCount);
			for (int i = 1, n = this.attributes.size(); i < n; i++) {
				GLES20.glDisableVertexAttribArray(i);
			}
			GLES30.glBindVertexArray(0);
		}
	}

	public static void drawIndexed$default(VertexBuffer vertexBuffer, Object data, short[] indices, int mode, int indexCount, int usedVertexElements, int defaultsMask, Object marker) {
		// Bit value 8 marks indexCount and bit value 16 marks usedVertexElements as omitted; each
		// becomes -1.
		if ((defaultsMask & 8) != 0) {
			indexCount = -1;
		}
		if ((defaultsMask & 16) != 0) {
			usedVertexElements = -1;
		}
		vertexBuffer.drawIndexed(data, indices, mode, indexCount, usedVertexElements);
	}

	public void drawIndexed(Object data, short[] indices, int mode, int indexCount, int usedVertexElements) {
		Object data2 = null;
		if (this.data != null) {
			data2 = this.data;
		} else {
			data2 = data;
		}
		if (data2 == null) {
			throw new IllegalStateException("Required value was null.");
		}

		// Indices are resolved the same way as vertex data: stored first, then the argument, else
		// IllegalStateException.
		short[] indices2 = null;
		if (this.indices != null) {
			indices2 = this.indices;
		} else {
			indices2 = indices;
		}
		if (indices2 == null) {
			throw new IllegalStateException("Required value was null.");
		}

		if (this.vertexBuffer == 0) {
			setupBuffers(data2, indices2, usedVertexElements);
		} else {
			if (this.data != null && !this.vertexDataDirty) {
				if (this.vertexArray == 0) {
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer);
				}
			} else {
				uploadVertices(data2, usedVertexElements);
			}
			// With a VAO, the element buffer binding was captured at setup, so nothing needs
			// binding here.
			if (this.indices != null && !this.indexDataDirty) {
				if (this.vertexArray == 0) {
					GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
				}
			} else {
				uploadIndices(indices2);
			}
		}

		// A negative count draws every index; for example, 6 indices with indexCount -1 call
		// glDrawElements with 6.
		if (indexCount < 0) indexCount = indices2.length;

		if (this.vertexArray == 0) {
			configureAttributePointers();
			// The offset 0 reads from the start of the bound element buffer, using unsigned 16-bit
			// indices, so the highest usable vertex index is 65535.
			GLES20.glDrawElements(mode, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
			for (int i = 1, n = this.attributes.size(); i < n; i++) {
				GLES20.glDisableVertexAttribArray(i);
			}
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		} else {
			GLES30.glBindVertexArray(this.vertexArray);
			for (int i = 0, n = this.attributes.size(); i < n; i++) {
				GLES20.glEnableVertexAttribArray(i);
			}
			GLES20.glDrawElements(mode, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
			for (int i = 1, n = this.attributes.size(); i < n; i++) {
				GLES20.glDisableVertexAttribArray(i);
			}
			GLES30.glBindVertexArray(0);
		}
	}

	/**
	 * The indices are uploaded on the next drawIndexed call; passing null goes back to using the
	 * indices given to each call.
	 */
	public void setIndices(short[] indices) {
		this.indices = indices;
		this.indexDataDirty = true;
	}

	public void setDrawMode(int drawMode) {
		this.drawMode = drawMode;
	}

	/**
	 * The data is uploaded on the next draw; passing null goes back to using the data given to
	 * each call.
	 */
	public void setData(Object data) {
		this.data = data;
		this.vertexDataDirty = true;
	}
}
