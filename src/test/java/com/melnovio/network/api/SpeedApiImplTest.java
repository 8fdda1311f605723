package com.melnovio.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnovio.network.BackendTestSupport;
import com.melnovio.network.api.base.BaseResponse;

import org.junit.Before;
import org.junit.Test;

public class SpeedApiImplTest extends BackendTestSupport {

    @Before
    public void setUp() throws Exception {
        startApp();
    }

    private Object submit(String contact, String text) throws Exception {
        return BackendTestSupport.<BaseResponse>result(o -> SpeedApiImpl.getInstance().submitFeedback(contact, text, o));
    }

    @Test
    public void feedbackIsKeptByTheServer() throws Exception {
        assertTrue(submit("me@example.com", "slow & unstable") instanceof BaseResponse);
        assertEquals("me@example.com", server.feedback().get(0).get("contact").getAsString());
        assertEquals("slow & unstable", server.feedback().get(0).get("description").getAsString());
    }

    @Test
    public void aRefusedFeedbackReachesTheObserverWithTheServersReason() throws Exception {
        Object result = submit("me@example.com", "");
        assertTrue(result instanceof Throwable);
        assertTrue(((Throwable) result).getMessage().contains("Description is empty"));
        assertTrue(server.feedback().isEmpty());
    }
}
