// Stand-in for the TRTC SDK's video view (Tencent LiteAVSDK_TRTC). The real SDK renders through a
// native engine that cannot load under Robolectric; this is a plain view that takes the host's place.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
