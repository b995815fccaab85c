// Stand-in for the data-fixer library's Applicative: combines 1-4 boxed values with a function.
package com.mojang.datafixers.kinds;

import java.util.function.Function;

public interface Applicative<F extends K1> {
    <R, T1> App<F, R> ap1(Function<T1, R> function, App<F, T1> t1);
}
