package com.lanviza.utils;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

	/**
	 * Emits one line per view, indented 4 spaces per depth level, then recurses into children
	 * depth-first.
	 */
	private static String printViewTree(View root, int indent) {

		StringBuilder s = new StringBuilder(32);
		while (s.length() < indent)
			s.append(' ');

		s.append(root.getClass().toString());
		s.append(" #");
		s.append(root.getId());
		s.append(' ');

		int[] loc = new int[2];
		root.getLocationOnScreen(loc);

		String extra = "";

		if (root instanceof TextView) {
			TextView tv = (TextView) root;
			extra += " TextView.text='" + tv.getText() + "'";
		}

		
		if (root.willNotCacheDrawing()) extra += " willNotCacheDrawing";
		if (root.willNotDraw()) 		extra += " willNotDraw";
		
		if (root.getVisibility() != View.VISIBLE) {
			extra += " visibility=" + root.getVisibility();
		}
		
		if (!root.isShown()) {
			extra += " !isShown";
		}
		
		if (root instanceof GLSurfaceView) {
			s.append(" GLSurfaceView");
		}
		
		if (root instanceof SurfaceView) {
			s.append(" SurfaceView");
			
			if (root.getClass().getName().startsWith("maps.")) {
				s.append(" GoogleMaps");
			}
		    
		}
		
		// TextureView exists only from API 14, so the instanceof check is guarded by version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (root instanceof TextureView) {
				s.append(" TextureView");
			}
		}
		

		
		// Appends screen position and measured size, for example " (0,48 1080x1920)", followed by
		// the extra flags.
		s.append(
		  " ("  + loc[0] + "," + loc[1] +
		  " "   + root.getMeasuredWidth() + "x" + root.getMeasuredHeight() + ")"
				+ extra);

		if (root instanceof WebView) {
			WebView webView = (WebView) root;
			s.append(" url: " + webView.getUrl());
		}
		
		s.append("\n");

		if (root instanceof ViewGroup) {

			ViewGroup vg = (ViewGroup) root;

			for (int i = 0; i < vg.getChildCount(); i++) {
				View sub = vg.getChildAt(i);
				s.append(printViewTree(sub, indent + 4));
			}
		}

		return s.toString();
	}

	public static String printViewTree(View root) {
		return printViewTree(root, 0);
	}
	
	/*
	 *  Returns the class name of a visible root, followed by a nested list
	 *  describing its visible children.
	 */
	
	public static List visibleTreeList(View root) {
		
		ArrayList list = new ArrayList();
		
			if (root.isShown()) {
			
			list.add(root.getClass().getName());
				
			if (root instanceof ViewGroup) {
			
				ViewGroup vg = (ViewGroup) root;
				
				ArrayList sub = new ArrayList();
			
				for (int i = 0; i < vg.getChildCount(); i++) {
					View v = vg.getChildAt(i);
					
					if (v.isShown()) {
						if (v instanceof ViewGroup) {
							sub.add(visibleTreeList(v));
						} else {
							sub.add(v.getClass().getName());
						}
					}
				}
				
				list.add(sub);
					
			}
			
		}
		
		return list;
	}
	
	private static List filter(View root, Class clazz, List out) {
		
		// The root itself can match, and matches are collected in pre-order.
		if (clazz.isInstance(root)) {
			out.add(root);
		}
		
		if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) root;
			int c = vg.getChildCount();
			for (int i = 0; i < c; ++i) {
				View v = vg.getChildAt(i);
				filter(v, clazz, out);
			}
		}
		
		return out;
	}
	
	/**
	 * 
	 * @param root The view from which to start the search
	 * @param clazz The target view type
	 * @return list of all views in the tree that are instances of clazz
	 */
	public static List filter(View root, Class clazz) {
		List out = new ArrayList();
		return filter(root, clazz, out);
	}
	
	private static List filterPrefix(View root, String prefix, List out) {
		
		// Compares the full class name, package included, so the prefix should start at the
		// package.
		if (root.getClass().getName().startsWith(prefix)) {
			out.add(root);
		}
		
		if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) root;
			int c = vg.getChildCount();
			for (int i = 0; i < c; ++i) {
				View v = vg.getChildAt(i);
				filterPrefix(v, prefix, out);
			}
		}
		
		return out;
	}
	
	
	
	/**
	 * Returns all views in the tree whose full class name starts with "prefix"
	 */
	public static List filterPrefix(View root, String prefix) {
		List out = new ArrayList();
		return filterPrefix(root, prefix, out);
	}
	
	
	/**
     * Returns index of a view within its ViewGroup
     * @param v a view in a viewgroup
     * @return index of the view within the viewgroup, or 0
     */
    public static int findViewIndex(View v) {
            // Expects the parent to be a ViewGroup. A view not found among its children returns 0,
            // the same as the first child.
            ViewGroup parent = (ViewGroup) v.getParent();
            int c = parent.getChildCount();
            for (int i = 0; i < c; ++i) {
                    if (parent.getChildAt(i) == v) {
                            return i;
                    }
            }
            return 0;
    }

	
	   /**
	    * True if "item" is root or any descendant of root
	    */
	
	   public static boolean isChildOf(View root, View item) {
		   
		   // Uses identity comparison, so a view counts as a child of itself.
		   if (root == item) return true;
		   
		   if (root instanceof ViewGroup) {
			   ViewGroup vg = (ViewGroup) root;
			   int c = vg.getChildCount();
			   for (int i = 0; i < c; ++i) {
				   if (isChildOf(vg.getChildAt(i), item))
					   return true;
			   }
		   }
		   
		   return false;
	   }
	
    /**
     * Follows getRootView until it returns null or the same view.
     */
    public static View getRootView(View v) {
    	while (true) {
			View rview = v.getRootView();
			if (rview == null || v == rview) {
				break;
			} else {
				v = rview;
			}
		}
    	return v;
    }
    
	public static List<View> findById(View root, int id) {
		List<View> out = new ArrayList<View>();
		return findById(root, id, out);
	}
	
    private static List<View> findById(View root, int id, List<View> out) {

		// The root itself can match. Every view with the id is returned in pre-order, duplicates
		// included.
		if (root.getId() == id) {
			out.add(root);
		}
		
		if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) root;
			for (int i = 0; i < vg.getChildCount(); ++i) {
				View child = vg.getChildAt(i);
				findById(child, id, out);
			}
		}

		return out;
	}
	
}
