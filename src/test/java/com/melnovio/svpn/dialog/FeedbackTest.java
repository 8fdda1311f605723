/*
 * Opens the feedback dialog from the main screen and submits it four times: empty description, no
 * email, a malformed email, then valid input. Each of the first three must show its own toast and
 * send nothing to the test server. The last must close the dialog, show a thank-you toast and
 * leave one record holding the contact and description.
 */
package com.melnovio.svpn.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.melnovio.svpn.AppRunner;
import com.melnovio.svpn.AppTest;
import com.melnovio.svpn.R;
import com.melnovio.svpn.activity.TikMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the feedback dialog refuses what is missing or malformed and sends a good one. */
public class FeedbackTest extends AppTest {
    @Test
    public void refusesEmptyQuestionEmptyAndBadMailThenSends() throws Exception {
        TikMainActivity main = runner.launch(TikMainActivity.class);
        main.findViewById(R.id.feedback).performClick();
        runner.run(200);
        // The dialog is found among the fragment manager's fragments; if none matches, the test
        // fails with AssertionError.
        TikFeedbackDialog dialog = (TikFeedbackDialog) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TikFeedbackDialog).findFirst().orElseThrow(AssertionError::new);
        View submit = dialog.getView().findViewById(R.id.btn_submit);

        assertEquals("Please describe your question", submitAndToast(submit));
        dialog.etFeedback.setText("The line drops every hour");
        assertEquals("Please enter your email", submitAndToast(submit));
        dialog.etMail.setText("not-a-mail");
        assertEquals("Please enter a valid email", submitAndToast(submit));
        // After three refusals the server must still have no feedback.
        assertTrue(AppRunner.server().feedback().isEmpty());

        dialog.etMail.setText("user@example.com");
        submit.performClick();
        // The dialog leaving its fragment manager marks a finished submit; the toast and the
        // server record are read after that.
        runner.runUntil(() -> !dialog.isAdded(), 10_000);
        assertEquals("Submitted, thank you", ShadowToast.getTextOfLatestToast());
        JsonObject kept = AppRunner.server().feedback().get(0);
        assertEquals("user@example.com", kept.get("contact").getAsString());
        assertEquals("The line drops every hour", kept.get("description").getAsString());
        assertFalse(dialog.isAdded());
    }

    private String submitAndToast(View submit) {
        // Reset first, so a toast from an earlier step cannot pass as this click's answer.
        ShadowToast.reset();
        submit.performClick();
        runner.run(200);
        return ShadowToast.getTextOfLatestToast();
    }
}
