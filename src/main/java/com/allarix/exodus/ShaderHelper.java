package com.allarix.exodus;

import android.opengl.GLES20;

public class ShaderHelper {
	/**
	 * Returns the handle of the compiled shader; a failed compile throws with GL's log.
	 */
	public static int compileShader(int shaderType, String shaderSource) {
		int shaderHandle = GLES20.glCreateShader(shaderType);
		if (shaderHandle == 0) {
			throw new RuntimeException("Error creating shader.");
		}
		GLES20.glShaderSource(shaderHandle, shaderSource);
		GLES20.glCompileShader(shaderHandle);

		int[] compileStatus = new int[1];
		GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
		if (compileStatus[0] == 0) {
			String log = GLES20.glGetShaderInfoLog(shaderHandle);
			GLES20.glDeleteShader(shaderHandle);
			throw new RuntimeException("Error compiling shader: " + log);
		}
		return shaderHandle;
	}

	/**
	 * Links the two shaders into a new program, binding the attributes to locations 0, 1, ... in
	 * their order, and deletes the previous program unless it is 0. A failed link throws with
	 * GL's log.
	 */
	public static int createAndLinkProgram(int vertexShaderHandle, int fragmentShaderHandle, String[] attributes, int previousProgram) {
		if (previousProgram != 0) {
			GLES20.glDeleteProgram(previousProgram);
		}
		int programHandle = GLES20.glCreateProgram();
		if (programHandle == 0) {
			throw new RuntimeException("Error creating program.");
		}
		GLES20.glAttachShader(programHandle, vertexShaderHandle);
		GLES20.glAttachShader(programHandle, fragmentShaderHandle);
		for (int i = 0; i < attributes.length; i++) {
			GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
		}
		GLES20.glLinkProgram(programHandle);

		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] == 0) {
			String log = GLES20.glGetProgramInfoLog(programHandle);
			GLES20.glDeleteProgram(programHandle);
			throw new RuntimeException("Error linking program: " + log);
		}
		return programHandle;
	}
}
