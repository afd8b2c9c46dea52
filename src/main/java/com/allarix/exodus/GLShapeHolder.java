/*
 * Builds a textured unit square for OpenGL ES 1.x and draws it with a given texture. The
 * constructor fills three direct, native-order buffers once: four corner positions, four texture
 * coordinates and six indices. draw then points GL at these buffers and issues one indexed draw of
 * two triangles.
 */
package com.allarix.exodus;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLShapeHolder {

	private float vertices[];

	/**
	 * Half the side length, so the quad spans -0.5 to 0.5 on x and y around the origin.
	 */
	private final float vertScale = 1f/2f;

	/**
	 * Corners are ordered bottom-left, bottom-right, top-left, top-right, so 0,1,3 and 0,3,2 both
	 * wind counterclockwise, matching glFrontFace(GL_CCW).
	 */
	private byte [] indices = {
			//Faces definition
			0,1,3, 0,3,2,
	};

	//Buffers to be passed to gl*Pointer() functions
	//must be direct, i.e., they must be placed on the
	//native heap where the garbage collector cannot
	//move them.
	//
	//Buffers with multi-byte datatypes (e.g., short, int, float)
	//must have their byte order set to native order
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private ByteBuffer indexBuffer;

	float size = 120f;

	public GLShapeHolder(float centerX,float centerY,
			float UV,float size) {
		
		vertices = new float[]
		                     {
				-vertScale,  -vertScale,  0f,
				vertScale,  -vertScale,  0f,
				-vertScale,  vertScale,  0f,
				vertScale,  vertScale,  0f
		                     };

		
		
		this.size = size;
		
		{
			// The texture window is a UV-wide square centred on (centerX, centerY); with
			// centerX=centerY=0.5 and UV=1 it covers 0 to 1, and coordinates beyond that depend on
			// the texture's wrap mode.
			float posX = centerX - (UV*.5f);
			float posY = centerY - (UV*.5f);

			float[] texture ={
			// Mapping coordinates for the vertices
			posX,  posY,
			posX+UV,  posY,
			posX,  posY+UV,
			posX+UV,  posY+UV,
			};

			// Four bytes per float.
			ByteBuffer byteBuf = ByteBuffer.allocateDirect(texture.length *

			4);
			byteBuf.order(ByteOrder.nativeOrder());
			textureBuffer = byteBuf.asFloatBuffer();
			textureBuffer.put(texture);
			((Buffer) textureBuffer).position(0);
		}

		{
			ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length *

			4);
			byteBuf.order(ByteOrder.nativeOrder());
			vertexBuffer = byteBuf.asFloatBuffer();
			vertexBuffer.put(vertices);
			((Buffer) vertexBuffer).position(0);
		}

		{
			//.position(0) works with ByteBuffer as well
			indexBuffer = ByteBuffer.allocateDirect(indices.length);
			// Single bytes need no byte order, unlike the float buffers.
			indexBuffer.put(indices);
			((Buffer) indexBuffer).position(0);
		}

	}

	public void draw(GL10 gl,GLTexture texture) {
		gl.glPushMatrix();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textures[0]);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glFrontFace(GL10.GL_CCW);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_BYTE, indexBuffer);

		// Client states are turned off again so later draws without a texture-coordinate array are
		// unaffected.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glPopMatrix();
	}
	
}
