package com.allarix.exodus;

/**
 * A touch point waiting in ExodusRenderer's event queue.
 */
public class TouchEvent {
	public float x;
	public float y;

	public TouchEvent(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
