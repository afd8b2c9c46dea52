package com.allarix.exodus;

import android.content.Context;
import android.opengl.Matrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Util {
	/**
	 * Returns the raw resource's text, for example a shader's source.
	 */
	public static String readTextFileFromRawResource(Context context, int resourceId) {
		StringBuilder body = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resourceId)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line).append('\n');
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not read raw resource " + resourceId, e);
		}
		return body.toString();
	}

	/**
	 * Rotates the matrix m in place by angle degrees about the axis (x, y, z).
	 */
	public static void rotateM(float[] m, int offset, float angle, float x, float y, float z) {
		Matrix.rotateM(m, offset, angle, x, y, z);
	}
}
