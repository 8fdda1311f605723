/*
 * Defines callbacks for reset, region and line selection, stop, errors and info messages. A nested
 * holder keeps a single listener in a static field that any code can set and read.
 */
package app.proxy;

import com.melnovio.network.entity.line.LineInfo;
import com.melnovio.network.entity.line.RegionList;

/**
 * 连接监听器接口
 */
public interface ConnectionListener {
    
    void onReset();
    
    /**
     * 国家选择变化
     */
    void onRegionSelected(RegionList.Region region);
    
    /**
     * 线路选择变化
     */
    void onLineSelected(LineInfo line, String state);

    /**
     * 停止连接
     */
    void onStop();
    
    /**
     * 错误状态
     */
    void onError(String error, Throwable throwable);
    
    /**
     * 信息通知
     */
    void onInfo(String msg);
    
    /**
     * 监听器持有者，用于全局获取监听器实例
     */
    class ListenerHolder {
        /**
         * A later set replaces the earlier listener, and passing null clears it. Until the first
         * set, get returns null, so callers must check for it.
         */
        private static ConnectionListener listener;
        
        public static void setListener(ConnectionListener listener) {
            ListenerHolder.listener = listener;
        }
        
        public static ConnectionListener getListener() {
            return listener;
        }
    }
}
