/*
 * Shows a title bar, a full-height video player and a status line, then requests the video's
 * detail from the API using the source and videoId extras and plays the URL it resolves. The
 * playback position survives pauses and recreation: onPause records it, onSaveInstanceState stores
 * it, and onCreate restores it so the prepared listener can seek there. Playback starts only while
 * the window has focus, and every load or playback failure is reported in the status line.
 */
package com.lannorix.live

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import java.util.concurrent.CancellationException

class VideoActivity : NativeActivity() {
    private lateinit var player: VideoView
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Zero means there is no saved position, and the prepared listener then skips seeking.
        position = savedInstanceState?.getInt("position") ?: 0
        val root = column()
        root.setBackgroundColor(Palette.background)
        val top = row()
        top.padded(8, 4)
        top.gravity = Gravity.CENTER_VERTICAL
        top.addView(button("返回") { finish() })
        val title = label(intent.getStringExtra("title").orEmpty(), 16f, bold = true).apply { maxLines = 2 }
        top.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(top)
        val playerFrame = FrameLayout(this)
        player = VideoView(this)
        playerFrame.addView(player, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        root.addView(playerFrame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val notice = label("正在加载视频…", color = Palette.muted).apply { padded() }
        root.addView(notice)
        setContentView(root)

        player.setMediaController(MediaController(this).also { it.setAnchorView(player) })
        player.setOnPreparedListener {
            notice.text = ""
            if (position > 0) player.seekTo(position)
            if (hasWindowFocus()) player.start()
        }
        player.setOnCompletionListener { notice.text = "播放完毕" }
        player.setOnErrorListener { _, _, _ ->
            notice.text = "视频暂时无法播放，请稍后重试"
            // Returning true marks the error as handled, so the completion listener does not also
            // fire and overwrite this message.
            true
        }

        // Missing extras become empty strings before encoding, so the request is still sent with
        // empty parameters.
        val source = encode(intent.getStringExtra("source").orEmpty())
        val id = encode(intent.getStringExtra("videoId").orEmpty())
        runAction {
            try {
                val detail = api.request("/api/videos/detail?source=$source&id=$id&fresh=1")
                val playUrl = detail.getJSONObject("item").optString("playUrl")
                // error throws IllegalStateException with this message, which the catch below
                // shows in the notice when no playable URL resolves.
                val url = mediaUrl(playUrl) ?: error("暂时没有播放地址")
                player.setVideoURI(Uri.parse(url))
                if (hasWindowFocus()) player.start()
            } catch (error: Exception) {
                // Cancellation is rethrown so that a cancelled load ends quietly instead of being
                // shown as a failure.
                if (error is CancellationException) throw error
                notice.text = error.message ?: "加载视频失败"
            }
        }
    }

    override fun onPause() {
        if (::player.isInitialized) {
            // A player that has not prepared yet reports 0, which would overwrite a restored position.
            player.currentPosition.takeIf { it > 0 }?.let { position = it }
            player.pause()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The larger value is kept because a player that has not prepared yet reports 0, for
        // example saved 5000 and current 0 gives 5000.
        outState.putInt("position", if (::player.isInitialized) maxOf(player.currentPosition, position) else position)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The check is needed because player is lateinit, the same as in onPause.
        if (::player.isInitialized) player.stopPlayback()
        super.onDestroy()
    }
}
