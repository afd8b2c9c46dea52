/*
 * Hook for replacing the GL object a surface hands out with one that wraps it.
 */
package com.allarix.exodus;

import javax.microedition.khronos.opengles.GL;

interface GLWrapper {
    /**
     * Wraps a gl interface in another gl interface.
     * @param gl a GL interface that is to be wrapped.
     * @return either the input argument or another GL object that wraps the input argument.
     */
    GL wrap(GL gl);
}
