/*
 * Routing rule response grouped three ways, by app, by domain and by process, and each group holds
 * proxy, reject and direct lists. The three bean classes share one shape. Each is Serializable on
 * its own, so a group can go through Java serialization apart from the response.
 */
package com.melnovio.network.entity.app;

import com.melnovio.network.api.base.BaseResponse;

import java.io.Serializable;
import java.util.List;

import model.Copyable;

public class RuleInfo extends BaseResponse {

    private AppBean app;
    private DomainBean domain;
    private ProcessBean process;

    public AppBean getApp() {
        return app;
    }

    public void setApp(AppBean app) {
        this.app = app;
    }

    public DomainBean getDomain() {
        return domain;
    }

    public void setDomain(DomainBean domain) {
        this.domain = domain;
    }

    public ProcessBean getProcess() {
        return process;
    }

    public void setProcess(ProcessBean process) {
        this.process = process;
    }

    public static class AppBean implements Copyable, Serializable {
        /**
         * Wildcard lists: Gson fills them with its default types, so JSON strings come back as
         * String, numbers as Double and objects as maps. Only direct here is typed as
         * List<String>.
         */
        private List<?> proxy;
        private List<?> reject;
        private List<String> direct;

        public List<?> getProxy() {
            return proxy;
        }

        public void setProxy(List<?> proxy) {
            this.proxy = proxy;
        }

        public List<?> getReject() {
            return reject;
        }

        public void setReject(List<?> reject) {
            this.reject = reject;
        }

        public List<String> getDirect() {
            return direct;
        }

        public void setDirect(List<String> direct) {
            this.direct = direct;
        }
    }

    /**
     * Holds the same three lists as AppBean, but all are wildcard-typed, so direct entries also
     * come back in Gson's default types.
     */
    public static class DomainBean implements Copyable, Serializable {
        private List<?> proxy;
        private List<?> reject;
        private List<?> direct;

        public List<?> getProxy() {
            return proxy;
        }

        public void setProxy(List<?> proxy) {
            this.proxy = proxy;
        }

        public List<?> getReject() {
            return reject;
        }

        public void setReject(List<?> reject) {
            this.reject = reject;
        }

        public List<?> getDirect() {
            return direct;
        }

        public void setDirect(List<?> direct) {
            this.direct = direct;
        }
    }

    /**
     * Same shape as DomainBean. Any list absent from the JSON stays null, and the getter returns
     * that null.
     */
    public static class ProcessBean implements Copyable, Serializable {
        private List<?> proxy;
        private List<?> reject;
        private List<?> direct;

        public List<?> getProxy() {
            return proxy;
        }

        public void setProxy(List<?> proxy) {
            this.proxy = proxy;
        }

        public List<?> getReject() {
            return reject;
        }

        public void setReject(List<?> reject) {
            this.reject = reject;
        }

        public List<?> getDirect() {
            return direct;
        }

        public void setDirect(List<?> direct) {
            this.direct = direct;
        }
    }
}
