/*
 * Holds four integer values with no further structure.
 */
package com.dalvomex.wisablueflushapp.Model;

public class DebugValuesModel {

    public int a;
    public int b;
    public int c;
    public int d;
}
