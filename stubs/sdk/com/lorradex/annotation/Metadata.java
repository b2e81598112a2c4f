// Stand-in of the lorradex ad SDK (outside SDK, not rebuilt here): class metadata numbers.
package com.lorradex.annotation;

public @interface Metadata {
    int[] value();
}
