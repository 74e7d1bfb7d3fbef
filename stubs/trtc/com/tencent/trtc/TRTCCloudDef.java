// Stand-in for the TRTC SDK's constants and parameter types (Tencent LiteAVSDK_TRTC), with only the
// members that LiveActivity uses; the real SDK's native engine cannot load under Robolectric.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTCRoleAnchor = 20;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;
    public static final int TRTC_VIDEO_RENDER_MODE_FILL = 0;

    public static class TRTCParams {
        public int sdkAppId;
        public String userId = "";
        public String userSig = "";
        public int roomId;
        public String strRoomId = "";
        public int role;
        public String privateMapKey = "";
    }

    public static class TRTCRenderParams {
        public int fillMode;
    }
}
