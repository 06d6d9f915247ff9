// Stand-in for the Baijiayun SDK's player view (a renderer, not served): an empty view.
package com.baijiayun.videoplayer.widget

import android.content.Context
import android.widget.FrameLayout

class BJYPlayerView(context: Context) : FrameLayout(context)
