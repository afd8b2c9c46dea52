/*
 * One cube of the scene. It rests on the plane for rollerWaitTime, then either rolls a quarter turn
 * over a bottom edge toward the current direction in rollerFlipTime, or fades out and comes in
 * again somewhere else over fadeSpeed, in the fade type's way: RISE sinks into the plane and rises
 * from it, BALLOON shrinks and grows, TILT tips over into the plane and back. fadeFreq is the
 * chance of a fade. A roller that rolls off the plane comes in again elsewhere; one marked kill
 * fades out and is then dead, for Scene to remove. Times are in the units of Scene's deltas.
 */
package com.allarix.exodus;

import android.graphics.Color;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.Random;

public class Roller {
	/**
	 * World units per scene unit: touch points arrive in scene units, where the screen spans about
	 * ±0.5 by ±0.75, and the plane (20 world units wide) spans ±1.
	 */
	static final float SCENE_SCALE = 10f;
	/** Shadows lie this far above the plane, so that the plane does not hide them. */
	private static final float SHADOW_LIFT = 0.02f;

	static final int STATE_WAIT = 0;
	static final int STATE_FLIP = 1;
	static final int STATE_FADE_OUT = 2;
	static final int STATE_FADE_IN = 3;

	/**
	 * A unit cube standing on z = 0 around the z axis: six faces of two triangles, each
	 * counter-clockwise seen from outside. A face is its normal, then two edges whose cross
	 * product is the normal.
	 */
	private static final float[][] FACES = {
			{ 1, 0, 0,   0, 1, 0,   0, 0, 1 },
			{ -1, 0, 0,   0, 0, 1,   0, 1, 0 },
			{ 0, 1, 0,   0, 0, 1,   1, 0, 0 },
			{ 0, -1, 0,   1, 0, 0,   0, 0, 1 },
			{ 0, 0, 1,   1, 0, 0,   0, 1, 0 },
			{ 0, 0, -1,   0, 1, 0,   1, 0, 0 },
	};
	private static final float[] CORNERS = { -1, -1,   1, -1,   1, 1,   -1, -1,   1, 1,   -1, 1 };
	private static final int CUBE_VERTICES = 36;
	private static final FloatBuffer CUBE_POSITIONS;
	private static final FloatBuffer CUBE_NORMALS;
	static {
		float[] positions = new float[CUBE_VERTICES * 3];
		float[] normals = new float[CUBE_VERTICES * 3];
		int i = 0;
		for (float[] f : FACES) {
			for (int c = 0; c < CORNERS.length; c += 2) {
				for (int axis = 0; axis < 3; axis++) {
					positions[i] = 0.5f * (f[axis] + CORNERS[c] * f[3 + axis] + CORNERS[c + 1] * f[6 + axis]);
					normals[i] = f[axis];
					i++;
				}
				positions[i - 1] += 0.5f;
			}
		}
		CUBE_POSITIONS = Plane.floatBuffer(positions);
		CUBE_NORMALS = Plane.floatBuffer(normals);
	}

	boolean kill = false;
	boolean dead = false;

	/** The centre of its footprint on the plane, in world units. */
	float x;
	float y;
	final float size;
	private final int colorIndex;

	int state = STATE_WAIT;
	private float time = 0f;
	/** The edge it rolls or tips over. */
	Scene.Dir dir = Scene.Dir.UP;
	Scene.Fade fade = Scene.Fade.BALLOON;

	private final Params mParams;
	private final Random rand;
	private final float[] mModel = new float[16];
	private final float[] mShadowModel = new float[16];
	private final float[] mMV = new float[16];
	private final float[] mCentre = new float[4];
	private static final float[] CUBE_CENTRE = { 0f, 0f, 0.5f, 1f };

	/** A roller resting at a random place on the plane, at a random point of its wait. */
	public Roller(Scene scene) {
		this(scene.mParams);
		placeRandomly();
		time = rand.nextFloat() * mParams.rollerWaitTime;
	}

	/** A roller coming in at a point given in scene units. */
	public Roller(Scene scene, float sceneX, float sceneY) {
		this(scene.mParams);
		x = sceneX * SCENE_SCALE;
		y = sceneY * SCENE_SCALE;
		start(STATE_FADE_IN);
	}

	/** Sized within the size range and coloured from colors[1..]. */
	private Roller(Params params) {
		mParams = params;
		rand = params.rand;
		size = mParams.shapeSizeBase + rand.nextFloat() * mParams.shapeSizeRange;
		colorIndex = rand.nextInt(mParams.colors.length - 1);
	}

	private void placeRandomly() {
		float range = SCENE_SCALE - size / 2f;
		x = (rand.nextFloat() * 2f - 1f) * range;
		y = (rand.nextFloat() * 2f - 1f) * range;
	}

	private boolean onPlane() {
		float range = SCENE_SCALE - size / 2f;
		return Math.abs(x) <= range && Math.abs(y) <= range;
	}

	private void start(int newState) {
		state = newState;
		time = 0f;
		if (newState == STATE_FLIP) {
			dir = (mParams.direction == Scene.Dir.RANDOM) ? Scene.Dir.getRandom(rand) : mParams.direction;
		} else if (newState != STATE_WAIT) {
			fade = (mParams.fadeType == Scene.Fade.RANDOM) ? Scene.Fade.getRandom(rand) : mParams.fadeType;
			dir = Scene.Dir.getRandom(rand);
		}
	}

	public void update(float delta) {
		time += delta;
		switch (state) {
		case STATE_WAIT:
			if (kill) {
				start(STATE_FADE_OUT);
			} else if (time >= mParams.rollerWaitTime) {
				boolean fades = mParams.doFades && (!mParams.doFlips || rand.nextFloat() < mParams.fadeFreq);
				start(fades ? STATE_FADE_OUT : STATE_FLIP);
			}
			break;
		case STATE_FLIP:
			if (time >= mParams.rollerFlipTime) {
				x += dir.x * size;
				y += dir.y * size;
				if (onPlane()) {
					start(STATE_WAIT);
				} else {
					placeRandomly();
					start(STATE_FADE_IN);
				}
			}
			break;
		case STATE_FADE_OUT:
			if (time >= mParams.fadeSpeed) {
				if (kill) {
					dead = true;
				} else {
					placeRandomly();
					start(STATE_FADE_IN);
				}
			}
			break;
		case STATE_FADE_IN:
			if (time >= mParams.fadeSpeed) {
				start(STATE_WAIT);
			}
			break;
		}
	}

	/** How far it has faded away, from 0 (all there) to 1 (gone). */
	float gone() {
		float part = Math.min(time / mParams.fadeSpeed, 1f);
		switch (state) {
		case STATE_FADE_OUT:
			return part;
		case STATE_FADE_IN:
			return 1f - part;
		default:
			return 0f;
		}
	}

	/** The highlight colour while moving, or while resting with highlightReverse; else its own. */
	ColorScale color() {
		ColorScale[] colors = mParams.colors;
		if (mParams.highlight && mParams.highlightColor != null
				&& (state != STATE_WAIT) != mParams.highlightReverse) {
			return mParams.highlightColor;
		}
		return colors[1 + colorIndex % (colors.length - 1)];
	}

	public void draw(Scene scene) {
		Matrix.setIdentityM(mModel, 0);
		Matrix.translateM(mModel, 0, x, y, 0f);
		float gone = gone();
		if (state == STATE_FLIP) {
			tip(90f * Math.min(time / mParams.rollerFlipTime, 1f));
		} else if (gone > 0f) {
			switch (fade) {
			case RISE:
				Matrix.translateM(mModel, 0, 0f, 0f, -gone * size);
				break;
			case TILT:
				tip(-90f * gone);
				break;
			default:
				Matrix.scaleM(mModel, 0, 1f - gone, 1f - gone, 1f - gone);
				break;
			}
		}
		Matrix.scaleM(mModel, 0, size, size, size);

		ColorScale c = color();
		Plane.drawMesh(scene, mModel, mMV, CUBE_POSITIONS, CUBE_NORMALS, CUBE_VERTICES, c.r, c.g, c.b);
	}

	/** Turns the cube about its bottom edge on the dir side; positive angles lift it over. */
	private void tip(float angle) {
		float half = size / 2f;
		Matrix.translateM(mModel, 0, dir.x * half, dir.y * half, 0f);
		Util.rotateM(mModel, 0, angle, -dir.y, dir.x, 0f);
		Matrix.translateM(mModel, 0, -dir.x * half, -dir.y * half, 0f);
	}

	/**
	 * Draws a flat square in the shadow colour on the plane under the cube as draw last placed
	 * it, pushed away from the light the higher the cube stands. There is no plane to fall on
	 * with inverted lighting.
	 */
	public void drawShadow(Scene scene) {
		if (mParams.invertLighting) {
			return;
		}
		Matrix.multiplyMV(mCentre, 0, mModel, 0, CUBE_CENTRE, 0);
		float[] light = scene.mLightPosInWorldSpace;
		float lift = Math.min(Math.max(mCentre[2], 0f) / light[2], 0.5f);
		float side = size * (1f - gone());

		Matrix.setIdentityM(mShadowModel, 0);
		Matrix.translateM(mShadowModel, 0, mCentre[0] + (mCentre[0] - light[0]) * lift,
				mCentre[1] + (mCentre[1] - light[1]) * lift, SHADOW_LIFT);
		Matrix.scaleM(mShadowModel, 0, side, side, 1f);

		int shadow = mParams.mShadowColor;
		Plane.drawMesh(scene, mShadowModel, mMV, Plane.QUAD_POSITIONS, Plane.QUAD_NORMALS, Plane.QUAD_VERTICES,
				Color.red(shadow) / 255f, Color.green(shadow) / 255f, Color.blue(shadow) / 255f);
	}
}
