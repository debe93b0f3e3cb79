// Stand-in for AdMob's AdView (play-services-ads is not served here): FolderActivity_Java only
// declares a field of this type and never creates one.
package com.google.android.gms.ads;

public class AdView {
}
