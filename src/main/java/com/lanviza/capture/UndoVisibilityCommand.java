/*
 * Records a view's visibility (VISIBLE, INVISIBLE or GONE) at construction and restores it on
 * execute; build it before hiding the view.
 */
package com.lanviza.capture;

import android.view.View;

/**
 * Restores the view's original visibility
 */
public class UndoVisibilityCommand implements UndoCommand {
    private int visibility;
    private View view;

    public UndoVisibilityCommand(View view) {
        this.view = view;
        visibility = view.getVisibility();
    }

    @Override
    public void execute() {
        view.setVisibility(visibility);
    }
}
