/*
 * Tests the feedback API and the common query parameters against the local backend server that
 * BackendTestSupport runs. Each test starts the app first. Two tests submit feedback through
 * SpeedApiImpl and inspect what the server recorded. The third sends a raw request through a copy
 * of OkGo's client and reads the URL that actually left it.
 */
package com.melnovio.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnovio.network.BackendTestSupport;
import com.lzy.okgo.OkGo;
import com.melnovio.network.api.base.BaseResponse;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class SpeedApiImplTest extends BackendTestSupport {

    @Before
    public void setUp() throws Exception {
        startApp();
    }

    /**
     * The tests treat the returned object as the BaseResponse on success and as a Throwable when
     * the request was refused, and tell the two apart with instanceof.
     */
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
        // An empty description is refused by the server. The refusal reaches the observer as a
        // Throwable carrying the server's message, and no feedback entry is stored.
        Object result = submit("me@example.com", "");
        assertTrue(result instanceof Throwable);
        assertTrue(((Throwable) result).getMessage().contains("Description is empty"));
        assertTrue(server.feedback().isEmpty());
    }

    @Test
    public void requestsCarryTheCommonParameters() throws Exception {
        AtomicReference<HttpUrl> sent = new AtomicReference<>();
        // newBuilder starts from the shared client's settings and interceptors. A network
        // interceptor added here runs after the inherited application interceptors, so it captures
        // the URL as sent, common parameters included.
        OkGo.getInstance().getOkHttpClient().newBuilder()
                .addNetworkInterceptor(chain -> {
                    sent.set(chain.request().url());
                    return chain.proceed(chain.request());
                })
                .build()
                .newCall(new Request.Builder().url(ApiUrls.apiBaseUrl + "/ip").build()).execute().close();
        assertEquals("google", sent.get().queryParameter("channel"));
    }
}
