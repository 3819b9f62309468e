/*
 * Detaches the given view from its parent when executed; the view must then have a ViewGroup
 * parent, or the cast or removal fails.
 */
package com.lanviza.capture;

import android.view.View;
import android.view.ViewGroup;

/**
 * Undo command removes view from parent
 */
public class RemoveViewUndoCommand implements UndoCommand {
    private View view;

    public RemoveViewUndoCommand(View view) {
        this.view = view;
    }

    @Override
    public void execute() {
        ViewGroup parentView = (ViewGroup) view.getParent();
        parentView.removeView(view);
    }
}
