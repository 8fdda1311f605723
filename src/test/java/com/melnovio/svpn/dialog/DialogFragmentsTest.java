/*
 * Hosts the project's dialog fragments in a plain FragmentActivity, to show they work outside the
 * app's base activity. One test embeds the feedback dialog as an ordinary fragment in the content
 * view. The other checks that both DialogFragmentUtils classes, the core one and the one in this
 * package, answer false for such an activity.
 */
package com.melnovio.svpn.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.melnovio.network.BackendTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The project's dialog fragments in an ordinary activity that is not the app's base activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public class DialogFragmentsTest {
    /**
     * Built at field time, so JUnit's fresh instance per test gives each test its own activity,
     * taken through create, start and resume by setup().
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void feedbackDialogEmbeddedInALayoutContainer() {
        TikFeedbackDialog dialog = new TikFeedbackDialog();
        // commitNow attaches the fragment synchronously, so its view exists for the asserts. Added
        // to a container, the dialog fragment puts its view inline instead of in a window.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialog).commitNow();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The dialog's root view must sit directly in the content container, and its feedback
        // field must be bound.
        assertSame(content, dialog.getView().getParent());
        assertNotNull(dialog.etFeedback);
    }

    @Test
    public void isDialogShowingIsFalseForAnOrdinaryActivity() {
        assertFalse(com.melnovio.core.utils.DialogFragmentUtils.isDialogShowing("feedback", activity));
        assertFalse(DialogFragmentUtils.isDialogShowing("feedback", activity));
    }
}
