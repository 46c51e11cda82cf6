/*
 * Requires each subclass to report an integer ID for itself.
 */
package com.renvetro.ao2;

abstract public class BaseFragment {
    //このフラグメントのID
    abstract public int getFragmentID();
}
