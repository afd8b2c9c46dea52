/*
 * Declares the single drawFrame callback that wallpaper engines implement.
 */
package com.allarix.exodus;

public interface FrameDrawer {
	public void drawFrame();
}
