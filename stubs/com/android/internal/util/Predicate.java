/*
 * Stand-in for the hidden framework interface that Fresco 0.8.1 was compiled against;
 * the SDK 35 framework jar no longer has it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
