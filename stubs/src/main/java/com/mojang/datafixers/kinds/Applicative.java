// Stand-in for the data-fixer library's Applicative: combines 1-4 boxed values with a function.
package com.mojang.datafixers.kinds;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface Applicative<F extends K1> {
    <R, T1> App<F, R> ap1(Function<T1, R> function, App<F, T1> t1);

    <R, T1, T2> App<F, R> ap2(BiFunction<T1, T2, R> function, App<F, T1> t1, App<F, T2> t2);

    <R, T1, T2, T3> App<F, R> ap3(Function3<T1, T2, T3, R> function, App<F, T1> t1, App<F, T2> t2, App<F, T3> t3);

    <R, T1, T2, T3, T4> App<F, R> ap4(Function4<T1, T2, T3, T4, R> function, App<F, T1> t1, App<F, T2> t2,
                                      App<F, T3> t3, App<F, T4> t4);
}
