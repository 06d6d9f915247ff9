// Stand-in for the Baijiayun SDK's render modes (not served).
package com.baijiayun.videoplayer.render

enum class AspectRatio { AspectRatio_FILL_PARENT, AspectRatio_FIT_PARENT }
