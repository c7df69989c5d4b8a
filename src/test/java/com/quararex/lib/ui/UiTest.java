/*
 * Exercises two dialog helpers under Robolectric: MessageBox, which builds alert dialogs and
 * toasts, and the AutoDispearProcessDlg singleton, which shows a progress dialog that closes on a
 * timer. The tests read the most recent dialog and toast from Robolectric shadows. They drain or
 * advance the main looper so that posted clicks and delayed dismissals actually run before each
 * assertion.
 */
package com.quararex.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UiTest
{
    /**
     * The activity is driven through its full setup lifecycle so dialogs have a live window to
     * attach to; JUnit creates a fresh one for each test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * This cast assumes the last dialog shown was an AlertDialog and throws ClassCastException
     * otherwise.
     */
    private static AlertDialog latest()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * An AlertDialog keeps all three button slots, so a hidden button returns null here to mean
     * the dialog has no such button.
     */
    private static String button(int which)
    {
        Button b = latest().getButton(which);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
    }

    @Test
    public void messageBoxShowsTheButtonsWhoseListenersAreSet()
    {
        MessageBox box = new MessageBox(activity);
        box.showDialog("Title", "Info");
        assertTrue(latest().isShowing());
        assertEquals("Title", shadowOf(latest()).getTitle().toString());
        assertEquals("Info", shadowOf(latest()).getMessage().toString());
        assertEquals("确定", button(DialogInterface.BUTTON_POSITIVE));
        assertEquals("取消", button(DialogInterface.BUTTON_NEGATIVE));
        assertNull(button(DialogInterface.BUTTON_NEUTRAL));

        // The listener writes the clicked button id into a one-element array because a lambda can
        // only capture effectively final locals.
        int[] clicked = new int[1];
        DialogInterface.OnClickListener listener = (d, which) -> clicked[0] = which;
        box.showDialog("T", "I", listener);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Click handling is posted to the main looper, so without idling the listener may not have
        // run yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);

        box.showDialog("T", "I", null, listener);
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, clicked[0]);

        // These labels stay set on the box, so they apply to every later showDialog call.
        box.setOkText("好");
        box.setNeutralText("稍后");
        box.showDialog("T", "I", null, null, listener);
        assertEquals("好", button(DialogInterface.BUTTON_POSITIVE));
        assertEquals("稍后", button(DialogInterface.BUTTON_NEUTRAL));

        box.showToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        MessageBox.showToast(activity, "static");
        assertEquals("static", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressDialogClosesItselfAfterTenSecondsOrOnDismiss()
    {
        AutoDispearProcessDlg dlg = AutoDispearProcessDlg.getInstance();
        dlg.show(activity, "Wait", "Loading");
        ProgressDialog first = dlg.getProcessDlg();
        assertTrue(first.isShowing());
        // A second show dismisses the dialog that is already open and replaces it with a new one.
        dlg.show(activity, "Wait", "Again");
        ProgressDialog second = dlg.getProcessDlg();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());

        // Advancing 9900 ms and then 200 ms more pins the auto-close to between 9.9 and 10.1
        // seconds after the second show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(second.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(second.isShowing());

        dlg.show(activity, "Wait", "Third");
        ProgressDialog third = dlg.getProcessDlg();
        // dismiss closes the current dialog right away, without waiting for the timer.
        dlg.dismiss();
        assertFalse(third.isShowing());
    }
}
