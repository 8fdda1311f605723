/*
 * Builds client_feedback reports with the feedback text and the contact the user gave.
 */
package com.melnovio.report;

/**
 * A feedback the user sent (store client_feedback).
 */
public class FeedbackBuilder extends ReportBuilder<FeedbackBuilder> {
    public FeedbackBuilder() {
        super(TikReport.FEEDBACK_STORE);
    }

    public FeedbackBuilder setFeedback(String feedback, String address) {
        return put("feedback", feedback).put("contact", address);
    }
}
