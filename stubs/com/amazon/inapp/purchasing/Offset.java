// Stand-in for Amazon's In-App Purchasing SDK (version 1 API): where a page of purchase updates starts.
package com.amazon.inapp.purchasing;

public class Offset {

    public static final Offset BEGINNING = new Offset(0);

    final int position;

    Offset(int position) {
        this.position = position;
    }
}
