package com.meldadex.fil;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's TabSpec shadow, so the real TabSpec runs. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
