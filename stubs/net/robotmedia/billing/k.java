// Stand-in for the billing library's response codes (see a_2): a ok, b cancelled by the user,
// c service unavailable, d billing unavailable, e item unavailable, f item already owned,
// g error.
package net.robotmedia.billing;

public enum k { a, b, c, d, e, f, g }
