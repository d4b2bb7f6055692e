/*
 * Defines data-binding identifiers; only the catch-all _all, zero, exists.
 */
package net.obvolin;

/**
 * DataBinding-compliant resource class.
 */
public class BR {
  public static final int _all = 0;
}
