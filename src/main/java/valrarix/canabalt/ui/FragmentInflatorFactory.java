/*
 * Clones a fragment's layout inflater so that any inflated view carrying an android:onClick
 * attribute is built here, with a listener that calls the named public method on the fragment
 * through reflection. Views without that attribute are left to the inflater's usual creation.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Gives a fragment an inflater whose views route android:onClick to the fragment's public
 * method of that name taking a View, instead of looking it up on the activity.
 */
public class FragmentInflatorFactory {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String[] PREFIXES = { "android.widget.", "android.view." };
	
	public static LayoutInflater inflatorFor(LayoutInflater inflater, final Fragment fragment) {
		// The clone keeps the inflater's factories; ours is asked first and merged with them.
		final LayoutInflater clone = inflater.cloneInContext(inflater.getContext());
		clone.setFactory2(new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				final String handler = attrs.getAttributeValue(ANDROID_NS, "onClick");
				// Returning null lets the inflater create the view its usual way.
				if (handler == null) { return null; }
				
				View view = createView(clone, name, attrs);
				if (view != null) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) { invoke(fragment, handler, v); }
					});
				}
				return view;
			}
			
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				return onCreateView(null, name, context, attrs);
			}
		});
		return clone;
	}
	
	private static View createView(LayoutInflater inflater, String name, AttributeSet attrs) {
		try {
			// A dotted name is a full class name. Otherwise the short name is tried under each
			// platform package in turn, so that Button resolves to android.widget.Button.
			if (name.indexOf('.') != -1) { return inflater.createView(name, null, attrs); }
			for (String prefix : PREFIXES) {
				try { return inflater.createView(name, prefix, attrs); }
				catch (ClassNotFoundException e) {}
			}
			// null when no prefix matches, which again leaves creation to the inflater.
			return null;
		}
		catch (ClassNotFoundException e) { throw new IllegalStateException("Unknown view class " + name, e); }
	}
	
	private static void invoke(Fragment fragment, String handler, View view) {
		try {
			// getMethod finds only public methods, inherited ones included, so the handler must be
			// public and take exactly one View.
			Method method = fragment.getClass().getMethod(handler, View.class);
			method.invoke(fragment, view);
		}
		catch (NoSuchMethodException e) {
			throw new IllegalStateException("Could not find method " + handler + "(View) in " + fragment.getClass().getName(), e);
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException("Could not execute method " + handler + " of " + fragment.getClass().getName(), e);
		}
		catch (InvocationTargetException e) {
			// The handler's own exception becomes the cause, not the reflection wrapper around it.
			throw new IllegalStateException("Could not execute method " + handler + " of " + fragment.getClass().getName(), e.getCause());
		}
	}
}
