// Stand-in for the in-app billing library and its store service, which can't be had here.
// It answers unpaid: billing is reported as supported, nothing is owned and a purchase request is
// answered as cancelled, unless a test's own call to setOwned has registered the item.
package net.robotmedia.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class a_2 {

    private static final List<net.robotmedia.billing.helper.a> observers = new ArrayList<net.robotmedia.billing.helper.a>();
    private static final Map<String, a.d> store = new LinkedHashMap<String, a.d>();

    /** For tests only: the store now reports this item in this state, or forgets it (null). */
    public static void setOwned(String itemId, a.d state) {
        if (state == null) store.remove(itemId);
        else store.put(itemId, state);
    }

    /** Registers an observer. */
    public static void a(net.robotmedia.billing.helper.a observer) {
        observers.add(observer);
    }

    /** Unregisters an observer. */
    public static void b(net.robotmedia.billing.helper.a observer) {
        observers.remove(observer);
    }

    /** Checks whether billing is supported; the answer goes to the observers. */
    public static void a(Context context) {
        // Reports true to the observers at once, inside this call; the store service answers later
        // and can report billing unsupported.
        for (net.robotmedia.billing.helper.a observer : new ArrayList<net.robotmedia.billing.helper.a>(observers)) observer.a(true);
    }

    /** The transactions the store knows for this user. */
    public static List<a.c> b(Context context) {
        List<a.c> transactions = new ArrayList<a.c>();
        for (Map.Entry<String, a.d> entry : store.entrySet()) transactions.add(new a.c(entry.getKey(), entry.getValue()));
        return transactions;
    }

    /** Restores the transactions: each one is reported to the observers again. */
    public static void c(Context context) {
        for (net.robotmedia.billing.helper.a observer : new ArrayList<net.robotmedia.billing.helper.a>(observers)) {
            observer.restored = true;
            for (a.c transaction : b(context)) observer.a(transaction.e, transaction.f);
        }
    }

    /** Requests a purchase; only an item the store already holds completes. */
    public static void a(Context context, String itemId, boolean confirm, Object developerPayload) {
        // developerPayload is neither kept nor sent, whereas the library sends it to the store
        // with the purchase request.
        a.d state = store.get(itemId);
        for (net.robotmedia.billing.helper.a observer : new ArrayList<net.robotmedia.billing.helper.a>(observers)) {
            if (state == a.d.a) {
                observer.a(itemId, k.a);
                observer.a(itemId, state);
            } else {
                observer.a(itemId, k.b);
            }
        }
    }
}
