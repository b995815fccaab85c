// Stand-in for the data-fixer library's K1: marker for a type constructor with one parameter.
package com.mojang.datafixers.kinds;

public interface K1 {
}
