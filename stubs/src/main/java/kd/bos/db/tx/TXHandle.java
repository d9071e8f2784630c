// Stand-in for the form platform: an open transaction; close commits, or restores the store when marked for rollback.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.snapshot();
    private boolean rollback;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
