/*
 * Counts the answers to one probe round. fail and success each add one answer, and success also
 * marks the round as passed. isEnd turns true once the answers reach count, and reset clears the
 * round so it can be reused.
 */
package com.dralarex.shadowsocks.netlive;

/**
 * Answers of one probe round of count requests: a success as soon as one request gets through.
 */
public class LiveResult {
    private final String tag;
    private final int count;
    private int answers;
    boolean mIsSock;
    boolean mIsSuccess;
    boolean mStart;

    public LiveResult(String tag, int count, boolean isSock) {
        this.tag = tag;
        this.count = count;
        this.mIsSock = isSock;
    }

    public synchronized void fail() {
        answers++;
    }

    public synchronized void success() {
        answers++;
        mIsSuccess = true;
    }

    public synchronized boolean isEnd() {
        // With count 3, after fail, success and fail, answers is 3 and this returns true. A count
        // of 0 or less ends every round at once.
        return answers >= count;
    }

    public synchronized void reset() {
        answers = 0;
        mIsSuccess = false;
        mStart = false;
    }

    public void start() {
        mStart = true;
    }

    @Override
    public String toString() {
        return tag + "{answers=" + answers + "/" + count + ", success=" + mIsSuccess + "}";
    }
}
