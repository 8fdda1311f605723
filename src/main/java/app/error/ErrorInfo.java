/*
 * Describes an error by message, numeric code and throwable, and holds the process-wide sink that
 * ErrorHelper.reportError feeds.
 */
package app.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.network.functions.ResultConsumer;

public interface ErrorInfo {

    String getErrorMessage();

    int getErrorCode();

    Throwable getThrowable();


    /**
     * Default sink, which prints stack traces; setConsumer swaps in another ResultConsumer, and
     * passing null restores this one.
     */
    class DefaultErrorConsumer implements ResultConsumer<Throwable> {
        private static final DefaultErrorConsumer DEFAULT = new DefaultErrorConsumer();

        @NonNull
        private static volatile ResultConsumer<? super Throwable> consumer = DEFAULT;

        public static void dispatch(Throwable throwable) {
            // Read once into a local so a concurrent setConsumer cannot change the target
            // mid-call; any Exception the consumer throws is printed rather than propagated.
            final ResultConsumer<? super Throwable> current = consumer;

            try {
                current.accept(throwable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private DefaultErrorConsumer() {
        }

        public static void setConsumer(@Nullable ResultConsumer<? super Throwable> newConsumer) {
            consumer = newConsumer == null ? DEFAULT : newConsumer;
        }

        @Override
        public void accept(Throwable throwable) throws Exception {
            throwable.printStackTrace();
        }
    }
}
