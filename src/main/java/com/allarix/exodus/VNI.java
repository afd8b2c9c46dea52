package com.allarix.exodus;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VNI {
	/**
	 * A half-size of 0.5 gives a unit square centred on the origin.
	 */
	private final float vertScale = .5f;
	private float vertices[] ={
			-vertScale, -vertScale, 0.0f, // 0. left-bottom
			vertScale, -vertScale, 0.0f, // 1. right-bottom
			-vertScale,  vertScale, 0.0f, // 2. left-top
			vertScale,  vertScale, 0.0f  // 3. right-top
	};

	/**
	 * Two triangles, 0-1-3 and 0-3-2, both counter-clockwise seen from +z, cover the square.
	 */
	public byte indices[] = { 
			0, 1, 3,
			0, 3, 2
	};

	public FloatBuffer vertexBuffer;
	public ByteBuffer indexBuffer;
	public FloatBuffer textureBuffer; // buffer holding the texture coordinates

	public VNI() {
		// Setup vertex array buffer. Vertices in float. A float has 4 bytes.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
		// Native order so the floats are read correctly from the direct buffer.
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		// put advances the position, so the next step rewinds it to read from the first element.
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);
		
		// Setup index buffer
		indexBuffer = ByteBuffer.allocateDirect(indices.length);
		indexBuffer.put(indices);
		((Buffer) indexBuffer).position(0);
		
		float u = 0.0f;
		float v = 0.0f;
		// Coordinate pairs line up with vertices 0-3 in order.
		float texture[] = {
				// Mapping coordinates for the vertices
				u, v,
				u + 1.0f, v,
				u, v + 1.0f,
				u + 1.0f, v + 1.0f
		};
		
		byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuf.asFloatBuffer();
		textureBuffer.put(texture);
		((Buffer) textureBuffer).position(0);
	}
}
