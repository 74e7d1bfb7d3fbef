// Stand-in for Tencent's TRTC cloud (LiteAVSDK_TRTC). The real one drives a native video engine and
// Tencent's cloud, neither of which runs here. This one keeps the room it was asked to enter and the
// remote view it was asked to show, and answers through the listeners as the cloud would: entering
// succeeds, and a started remote view gets its first frame. Callbacks run on the handler given to
// setListenerHandler.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.tencent.rtmp.ui.TXCloudVideoView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TRTCCloud {
    private static TRTCCloud instance;

    private final List<TRTCCloudListener> listeners = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    /** The parameters of the room entered last; null once it is left. */
    public TRTCCloudDef.TRTCParams room;
    /** The user whose video is shown; null when none is. */
    public String remoteUser;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) instance = new TRTCCloud();
        return instance;
    }

    public void setListenerHandler(Handler handler) {
        this.handler = handler;
    }

    public void addListener(TRTCCloudListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TRTCCloudListener listener) {
        listeners.remove(listener);
    }

    private void dispatch(Consumer<TRTCCloudListener> call) {
        handler.post(() -> new ArrayList<>(listeners).forEach(call));
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        room = params;
        dispatch(listener -> listener.onEnterRoom(1));
    }

    public void exitRoom() {
        room = null;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteUser = userId;
        dispatch(listener -> listener.onFirstVideoFrame(userId, streamType, 1280, 720));
    }

    public void setRemoteRenderParams(String userId, int streamType, TRTCCloudDef.TRTCRenderParams params) {}

    public void stopRemoteView(String userId, int streamType) {
        if (userId.equals(remoteUser)) remoteUser = null;
    }

    public void stopAllRemoteView() {
        remoteUser = null;
    }
}
