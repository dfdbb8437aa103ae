package kd.bos.db.tx;

/** Stand-in of the host platform's transactions: a new one for each call. */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
