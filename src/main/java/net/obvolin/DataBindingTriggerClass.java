/*
 * Declares an empty public class with no fields or methods.
 */
package net.obvolin;

public class DataBindingTriggerClass {}
