/*
 * Replaces DrawableInflater's constructor under Robolectric. A system class loader argument is
 * swapped for the loader that loaded DrawableInflater, and the real constructor is then run with
 * it. Any other loader passes through unchanged.
 */
package com.lorrador.whiskyfeed;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * appcompat 23.2.1's TintResources builds Resources with the JVM's system class loader, so
 * framework drawables would load outside Robolectric's sandbox; this hands the inflater the
 * sandbox's own loader instead.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {
	/**
	 * Robolectric injects the instance being built, so the real constructor can be run on it.
	 */
	@RealObject
	private DrawableInflater realObject;

	@Implementation
	protected void __constructor__(Resources res, ClassLoader classLoader) {
		ClassLoader loader = classLoader == ClassLoader.getSystemClassLoader() ? DrawableInflater.class.getClassLoader() : classLoader;
		Shadow.invokeConstructor(DrawableInflater.class, realObject,
				ClassParameter.from(Resources.class, res), ClassParameter.from(ClassLoader.class, loader));
	}
}
