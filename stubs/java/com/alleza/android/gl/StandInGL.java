/*
 * Stand-in for the device's OpenGL ES: Robolectric has no EGL, so the launcher and the tests drive
 * the renderer's callbacks with this GL10. Every call is accepted, glGenTextures hands out names,
 * and glReadPixels leaves the pixels as the buffer holds them (a subclass may fill them in).
 */
package com.alleza.android.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public class StandInGL implements InvocationHandler {

	private int lastTextureName = 0;

	public GL10 gl() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	}

	/** What glReadPixels leaves in pixels: as they are. */
	protected void readPixels(int x, int y, int width, int height, Buffer pixels) {
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("glGenTextures") && args[1] instanceof int[]) {
			int[] textures = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				textures[(Integer) args[2] + i] = ++lastTextureName;
			}
		} else if (name.equals("glReadPixels")) {
			readPixels((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3], (Buffer) args[6]);
		} else if (name.equals("toString")) {
			return "StandInGL";
		} else if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		} else if (name.equals("equals")) {
			return proxy == args[0];
		}
		Class<?> type = method.getReturnType();
		// Any boolean query such as glIsEnabled answers false and any int query 0, whatever was
		// set before, where a real GL10 reports its state.
		if (type == boolean.class) {
			return false;
		} else if (type == int.class) {
			return 0;
		}
		return null;
	}
}
