// Stand-in for the TRTC SDK's listener (Tencent LiteAVSDK_TRTC): the callbacks LiveActivity overrides.
package com.tencent.trtc;

import android.os.Bundle;

public abstract class TRTCCloudListener {
    public void onEnterRoom(long result) {}

    public void onUserVideoAvailable(String userId, boolean available) {}

    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {}

    public void onConnectionLost() {}

    public void onConnectionRecovery() {}

    public void onError(int errCode, String errMsg, Bundle extraInfo) {}
}
