/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * An array value.
 */
package com.spotfire.sbdf;

public class TypedArray {

    final boolean[] values;

    public TypedArray(boolean[] values) {
        this.values = values;
    }
}
