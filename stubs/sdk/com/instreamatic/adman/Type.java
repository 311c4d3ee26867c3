/* Stand-in for the Instreamatic Adman SDK's ad types (the ones the app names). */
package com.instreamatic.adman;

public enum Type {
    VOICE
}
