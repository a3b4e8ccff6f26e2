// Stand-in for the host platform's transactions: a new transaction on the runner's H2 database.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /**
     * In this stub, a handle opened inside another only joins the outer transaction: it never
     * commits, and its rollback also undoes the outer work. The host's requiresNew runs in a
     * transaction of its own.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
