// Stand-in for the billing library's observer base class (see net.robotmedia.billing.a_2).
package net.robotmedia.billing.helper;

import android.app.Activity;

public abstract class a {

    protected final Activity activity;
    public boolean restored;

    public a(Activity activity) {
        this.activity = activity;
    }

    /** Whether billing is supported. */
    public abstract void a(boolean supported);

    /** Whether subscriptions are supported. */
    public abstract void b(boolean supported);

    /** The store's answer to a purchase request. */
    public abstract void a(String itemId, net.robotmedia.billing.k response);

    /** A transaction changed its state. */
    public abstract void a(String itemId, net.robotmedia.billing.a.d state);

    /** Whether the transactions were restored already. */
    public boolean b() {
        return restored;
    }
}
