/* Stand-in for the Instreamatic Adman SDK's ad server regions (the ones the app names). */
package com.instreamatic.adman;

public enum Region {
    GLOBAL
}
