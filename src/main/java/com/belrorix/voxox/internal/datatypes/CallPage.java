/*
 * Holds one page of caller-ID call entries together with a sender-ID status list and two cursor
 * strings. Each setter stores the reference it is given as is, with no checks or copies, and each
 * getter returns that same reference, or null if the setter was never called.
 */
package com.belrorix.voxox.internal.datatypes;

import java.util.List;

public final class CallPage {
    private List<CallerIdEntry> calls;
    private SenderIdList status;
    private String nextCursor;
    private String cursor;

    public List<CallerIdEntry> getCalls() {
        return calls;
    }

    public String getCursor() {
        return cursor;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public SenderIdList getStatus() {
        return status;
    }

    public void setCalls(List<CallerIdEntry> calls) {
        this.calls = calls;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    public void setStatus(SenderIdList status) {
        this.status = status;
    }
}
