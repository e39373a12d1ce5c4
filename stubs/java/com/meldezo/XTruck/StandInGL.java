package com.meldezo.XTruck;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL driver, a device that Robolectric doesn't have. glGetString answers an
 * extension list and a renderer name; every other call logs one line (tag "gl") and does nothing.
 */
public class StandInGL {

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(), new Class<?>[] { GL10.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("glGetString")) {
							return ((Integer) args[0]) == GL10.GL_RENDERER ? "stand-in renderer"
									: "GL_OES_draw_texture GL_OES_vertex_buffer_object ";
						}
						Log.i("gl", m.getName() + " " + Arrays.toString(args));
						return m.getReturnType() == int.class ? 0 : null;
					}
				});
	}
}
