/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk), which can't be had: the called members only. */
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    private PAGConfig() {
    }

    public static class Builder {
        /**
         * The setters ignore their arguments here; in Pangle they configure the SDK.
         */
        public Builder appId(String appId) {
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder setChildDirected(int childDirected) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig();
        }
    }
}
