// Stand-in for the Baijiayun downloader's constants (not served).
package com.baijiayun.download.constant

enum class DownloadType { VIDEO, PLAYBACK }

enum class TaskStatus(val type: Int) { New(0), Downloading(1), Pause(2), Finish(3), Error(4), Cancel(5) }
