package com.lanviza.utils;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

public class WindowManagerHelper {

    /**
     * The root views of this process's windows, read from WindowManagerGlobal's hidden mViews list.
     * Empty when reflection fails.
     *
     * Since API 24 an activity's DecorView carries a DecorContext, not the Activity, while callers
     * (LanviZaImpl.findActivity, TouchHelper.installTouchCallback) find the activity through
     * view.getContext(). Such a root is therefore given as the first view under it whose context is
     * the Activity; other roots are given as they are.
     */
    public static View[] getWindowDecorViews() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field field = globalClass.getDeclaredField("mViews");
            field.setAccessible(true);
            List<View> roots = (List<View>) field.get(global);
            View[] views = roots.toArray(new View[0]);
            for (int i = 0; i < views.length; i++) {
                if (!(views[i].getContext() instanceof Activity)) {
                    for (View child : (List<View>) ViewUtils.filter(views[i], View.class)) {
                        if (child.getContext() instanceof Activity) {
                            views[i] = child;
                            break;
                        }
                    }
                }
            }
            return views;
        } catch (Throwable t) {
            return new View[0];
        }
    }
}
