/*
 * The scene's settings as ExodusRenderer reads them from the preferences, shared by the renderer,
 * the Scene and its Rollers. The *Prev fields hold the values of the previous load, so that the
 * renderer can tell when the scene must be rebuilt.
 */
package com.allarix.exodus;

import java.util.Random;

public class Params {
	public Random rand = new Random();

	public int numShapes;
	public int numShapesPrev;

	/** Roller sizes run from shapeSizeBase to shapeSizeBase + shapeSizeRange. */
	public float shapeSize;
	public float shapeSizePrev;
	public float shapeSizeRand;
	public float shapeSizeRandPrev;
	public float shapeSizeBase;
	public float shapeSizeRange;

	/** Chance, 0..1, that a roller fades rather than flips; doFades and doFlips mark the ends. */
	public float fadeFreq;
	public boolean doFades;
	public boolean doFlips;
	public Scene.Fade fadeType;
	public float fadeSpeed;

	public float rollerFlipTime;
	public float rollerWaitTime;
	public float rollerTotalTime;

	public Scene.Dir direction;
	public boolean directionChangeOnSwipe;
	public float swipeDirSensitivity;
	public boolean directionRandomLong;
	public boolean useTouch;

	public float initialTiltVertical;
	public boolean verticalTiltSwipe;
	public float initialTiltHorizontal;
	public boolean horizontalTiltSwipe;

	public boolean invertLighting;
	public boolean invertLightingPrev;

	/** colors[0] is the background; the rollers take theirs from colors[1] on. */
	public ColorScale[] colors;
	public boolean firstColorMatch;
	public boolean firstColorMatchPrev;
	public Integer mShadowColor;

	public boolean highlight;
	public boolean highlightPrev;
	public boolean highlightReverse;
	public boolean highlightReversePrev;
	public ColorScale highlightColor;
}
