/*
 * The floor under the rollers: a square of side size on z = 0 in the background colour (colors[0]),
 * lit like the rollers. It faces up toward the camera, or down when facingDown is set. drawMesh is
 * the one way meshes reach the Scene's program, matrices and handles.
 */
package com.allarix.exodus;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Plane {
	/** A unit square on z = 0, counter-clockwise seen from +z. The buffers are only ever read. */
	static final FloatBuffer QUAD_POSITIONS = floatBuffer(
			-0.5f, -0.5f, 0f,   0.5f, -0.5f, 0f,   0.5f, 0.5f, 0f,
			-0.5f, -0.5f, 0f,   0.5f, 0.5f, 0f,   -0.5f, 0.5f, 0f);
	static final FloatBuffer QUAD_NORMALS = floatBuffer(
			0f, 0f, 1f,   0f, 0f, 1f,   0f, 0f, 1f,
			0f, 0f, 1f,   0f, 0f, 1f,   0f, 0f, 1f);
	static final int QUAD_VERTICES = 6;

	private final float[] mModel = new float[16];
	private final float[] mMV = new float[16];

	public Plane(Scene scene, int size, boolean facingDown) {
		Matrix.setIdentityM(mModel, 0);
		if (facingDown) {
			Matrix.rotateM(mModel, 0, 180f, 1f, 0f, 0f);
		}
		Matrix.scaleM(mModel, 0, size, size, 1f);
	}

	public void draw(Scene scene) {
		ColorScale back = scene.mParams.colors[0];
		drawMesh(scene, mModel, mMV, QUAD_POSITIONS, QUAD_NORMALS, QUAD_VERTICES, back.r, back.g, back.b);
	}

	static FloatBuffer floatBuffer(float... values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * Draws the triangles in one colour with the model matrix; mv is the caller's scratch matrix.
	 * Scene must have set its program, handles, view, projection and light for this frame.
	 */
	static void drawMesh(Scene scene, float[] model, float[] mv, FloatBuffer positions, FloatBuffer normals,
			int vertexCount, float r, float g, float b) {
		GLES20.glVertexAttribPointer(scene.mPositionHandle, scene.mPositionDataSize, GLES20.GL_FLOAT, false, 0, positions);
		GLES20.glEnableVertexAttribArray(scene.mPositionHandle);
		GLES20.glVertexAttribPointer(scene.mNormalHandle, scene.mNormalDataSize, GLES20.GL_FLOAT, false, 0, normals);
		GLES20.glEnableVertexAttribArray(scene.mNormalHandle);
		GLES20.glDisableVertexAttribArray(scene.mColorHandle);
		GLES20.glVertexAttrib4f(scene.mColorHandle, r, g, b, 1f);

		Matrix.multiplyMM(mv, 0, scene.mViewMatrix, 0, model, 0);
		GLES20.glUniformMatrix4fv(scene.mMVMatrixHandle, 1, false, mv, 0);
		Matrix.multiplyMM(scene.mMVPMatrix, 0, scene.mProjectionMatrix, 0, mv, 0);
		GLES20.glUniformMatrix4fv(scene.mMVPMatrixHandle, 1, false, scene.mMVPMatrix, 0);
		GLES20.glUniform3f(scene.mLightPosHandle, scene.mLightPosInEyeSpace[0], scene.mLightPosInEyeSpace[1], scene.mLightPosInEyeSpace[2]);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
	}
}
