// Stand-in for the billing library's transaction types (see a_2).
package net.robotmedia.billing;

public final class a {

    /** A transaction: e is the item id, f its state. */
    public static class c {
        public final String e;
        public final d f;

        c(String itemId, d state) {
            e = itemId;
            f = state;
        }
    }

    /** Transaction states: a purchased, b cancelled, c refunded. */
    public enum d { a, b, c }
}
