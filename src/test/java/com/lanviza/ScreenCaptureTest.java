/*
 * Tests ScreenCapture's masking on a 480 by 800 screen that is built fresh before each test. The
 * screen holds a text with id 4242, a text password, a number password, plain input, a label and a
 * view that can be made to throw while drawing. capture takes one screenshot with the given hidden
 * ids and hide-all-input flag, and relies on the listener being called before takeScreenshot
 * returns. Masking is checked by blanking a view's content by hand and expecting the same pixels,
 * compared through sameArea. The tests also expect alpha and text colours to be put back after
 * each capture, even when drawing fails.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.capture.AdView;
import com.lanviza.capture.ScreenCaptureListener;
import com.lanviza.utils.ViewUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Masking, through ScreenCapture as the screenshot task calls it (NATIVE graphics draws real pixels).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {

    private View root;
    private TextView secret;
    private EditText password;
    private EditText pin;
    private EditText typed;
    private TextView label;
    private View failing;
    /**
     * Set by a test to make the failing view throw from onDraw, so that the capture's drawing
     * stops part way.
     */
    private boolean drawFails = false;

    /**
     * The cursor is hidden so that no caret is drawn into frames that are compared pixel for
     * pixel.
     */
    private static EditText edit(Activity activity, String text, int inputType) {
        EditText edit = new EditText(activity);
        edit.setInputType(inputType);
        edit.setText(text);
        edit.setCursorVisible(false);
        return edit;
    }

    @Before
    public void openAScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        secret = new TextView(activity);
        // This is the id the tests put in the hidden set to mask this view.
        secret.setId(4242);
        secret.setText("Card 4111 1111 1111 1111");
        password = edit(activity, "hunter2", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pin = edit(activity, "4711", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        typed = edit(activity, "typed by the user", InputType.TYPE_CLASS_TEXT);
        label = new TextView(activity);
        label.setText("A label");
        layout.addView(secret);
        layout.addView(password);
        layout.addView(pin);
        layout.addView(typed);
        layout.addView(label);
        failing = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (drawFails) {
                    throw new IllegalStateException("a view that fails to draw");
                }
            }
        };
        layout.addView(failing, 10, 10);
        activity.setContentView(layout);
        // Measuring and laying out the decor view by hand gives every view a size and position,
        // which the capture draws from and sameArea reads through getLocationInWindow.
        root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private Bitmap capture(Set<Integer> secureViewIds, boolean hideAllUserInput) {
        // A one-element array lets the anonymous listener hand the frame out; it stays null if no
        // callback runs.
        final Bitmap[] frame = new Bitmap[1];
        ScreenCapture capture = new ScreenCapture();
        capture.setHideAllUserInput(hideAllUserInput);
        capture.takeScreenshot(root, secureViewIds, null, new ScreenCaptureListener() {
            public void onNewScreenshot(Bitmap screenshot) {
                frame[0] = screenshot;
            }

            public void onNewScreenshot(Bitmap screenshot, List<AdView> list) {
                frame[0] = screenshot.copy(Bitmap.Config.ARGB_8888, false);
            }

            public void onGLSurfaceViewDraw(Canvas canvas, GLSurfaceView glSurfaceView) {
            }

            public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder) {
                return holder;
            }
        });
        return frame[0];
    }

    /**
     * Cuts the view's rectangle at its window position out of both frames and compares the pixels;
     * a view at (0, 40) sized 480 by 50 compares rows 40 to 89 of each bitmap.
     */
    private static boolean sameArea(Bitmap a, Bitmap b, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return Bitmap.createBitmap(a, at[0], at[1], view.getWidth(), view.getHeight())
                .sameAs(Bitmap.createBitmap(b, at[0], at[1], view.getWidth(), view.getHeight()));
    }

    @Test
    public void hiddenViewsAndPasswordsAreMaskedAndPutBackAfterTheCapture() {
        ColorStateList passwordColors = password.getTextColors();
        // Only id 4242 is hidden and hide-all-input is off, so the secret text and the two
        // password fields are the views expected to be masked.
        Bitmap masked = capture(new HashSet<Integer>(Collections.singleton(4242)), false);

        // Masking must leave nothing behind: the view's alpha is back at full, and the password
        // keeps the very same colour list object.
        assertEquals(1.0f, secret.getAlpha(), 0);
        assertSame(passwordColors, password.getTextColors());
        Bitmap shown = capture(Collections.<Integer>emptySet(), false);
        assertFalse("the capture shows the views when nothing is hidden", sameArea(masked, shown, secret));

        // Blanking the views by hand gives the look a mask should produce: the secret is made
        // invisible and both passwords are emptied.
        secret.setVisibility(View.INVISIBLE);
        password.setText("");
        pin.setText("");
        Bitmap blank = capture(Collections.<Integer>emptySet(), false);
        assertTrue(sameArea(masked, blank, secret));
        assertTrue(sameArea(masked, blank, password));
        assertTrue("a number password is masked too", sameArea(masked, blank, pin));
        // Emptying the plain input must change its area, which shows that its text was still shown
        // in the masked frame.
        typed.setText("");
        assertFalse("other input is not masked", sameArea(masked, capture(Collections.<Integer>emptySet(), false), typed));
    }

    @Test
    public void aFailedDrawGivesNoFrameAndStillPutsTheScreenBack() {
        ColorStateList passwordColors = password.getTextColors();
        drawFails = true;

        // The throwing view makes the capture give no frame, yet the alpha and the colour list are
        // restored all the same.
        assertNull(capture(new HashSet<Integer>(Collections.singleton(4242)), false));
        assertEquals(1.0f, secret.getAlpha(), 0);
        assertSame(passwordColors, password.getTextColors());
    }

    @Test
    public void theVisibleTreeNestsTheVisibleChildrenOfEachVisibleGroup() {
        // The label's grandparent is the content container that holds the test's layout.
        View content = (View) label.getParent().getParent();
        secret.setVisibility(View.GONE);
        String edit = EditText.class.getName();

        // A group is given as its class name followed by the list of its visible children. With
        // the secret gone, the layout's children are the three edit fields, the label, and the
        // failing view's anonymous class.
        assertEquals(Arrays.asList(content.getClass().getName(), Arrays.asList(Arrays.asList(LinearLayout.class.getName(),
                Arrays.asList(edit, edit, edit, TextView.class.getName(), failing.getClass().getName())))),
                ViewUtils.visibleTreeList(content));
    }

    @Test
    public void hideUserInputMasksEveryEditTextButNotOtherText() {
        // With hide-all-input on and no ids, the plain input must look empty, while the label,
        // which is not an edit field, must still show its text.
        Bitmap masked = capture(Collections.<Integer>emptySet(), true);

        typed.setText("");
        Bitmap blank = capture(Collections.<Integer>emptySet(), false);
        label.setText("");
        Bitmap noLabel = capture(Collections.<Integer>emptySet(), false);
        assertTrue(sameArea(masked, blank, typed));
        assertFalse(sameArea(masked, noLabel, label));
    }
}
