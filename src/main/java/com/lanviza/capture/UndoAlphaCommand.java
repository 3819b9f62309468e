/*
 * Snapshots a view's alpha at construction and writes that value back on execute, so it must be
 * created before the alpha is changed.
 */
package com.lanviza.capture;

import android.view.View;

/**
 * Restores the view's original alpha
 */
public class UndoAlphaCommand implements UndoCommand {
    private float originalAlpha;
    private View view;

    public UndoAlphaCommand(View view) {
        this.view = view;
        originalAlpha = view.getAlpha();
    }

    @Override
    public void execute() {
        view.setAlpha(originalAlpha);
    }
}
