/*
 * Stand-in for the full-screen ad screens of the ad networks (AdMob, Pangle, TopOn), which can't be
 * had: a plain placeholder screen. It tells its listener when it is up, a tap on it as a click, and
 * its close (the close button, the back key or finish) as the dismissal. No network.
 */
package standin.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PlaceholderAdActivity extends Activity {

    /** What the network's ad object is told about its screen. */
    public interface Listener {
        void onShown();

        void onClicked();

        void onClosed();
    }

    private static final Map<Integer, Listener> pending = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private Listener listener;
    private boolean closed;

    /** Answers a load as the networks do: on the main looper, after the call has returned. */
    public static void answer(Runnable callback) {
        main.post(callback);
    }

    public static void open(Activity host, Class<? extends PlaceholderAdActivity> screen, Listener listener) {
        int id = ids.incrementAndGet();
        pending.put(id, listener);
        host.startActivity(new Intent(host, screen).putExtra("ad_screen", id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = pending.remove(getIntent().getIntExtra("ad_screen", 0));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.DKGRAY);
        TextView label = new TextView(this);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        root.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOnClickListener(v -> {
            if (listener != null) listener.onClicked();
        });
        TextView close = new TextView(this);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setPadding(48, 48, 48, 48);
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        if (listener != null) listener.onShown();
    }

    @Override
    public void finish() {
        close();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        close();
        super.onDestroy();
    }

    private void close() {
        if (!closed && listener != null) {
            closed = true;
            listener.onClosed();
        }
    }
}
