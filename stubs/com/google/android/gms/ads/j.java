// Stand-in for the ads library's banner view; it shows no ads: resume, pause and destroy do nothing.
package com.google.android.gms.ads;

public class j {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
