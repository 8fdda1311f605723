package com.melnovio.network.api;

import static com.melnovio.network.BackendTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnovio.network.BackendTestSupport;
import com.melnovio.network.api.base.BaseResponse;
import com.melnovio.network.functions.ResponseObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public class SpeedApiImplTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendTestSupport.startServer(BackendTestSupport.PORT);
        BackendTestSupport.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object submit(String contact, String text) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        SpeedApiImpl.getInstance().submitFeedback(contact, text, new ResponseObserver<BaseResponse>() {
            @Override
            public void onNext(BaseResponse data) {
                result.set(data);
            }

            @Override
            public void onError(Throwable e) {
                result.set(e);
            }
        });
        idleUntil(() -> result.get() != null);
        return result.get();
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
