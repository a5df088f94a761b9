package host

import app.YoWindow

/** The host's side of a window: made once per window by YoWindow.getHostController(). */
class HostController(val window: YoWindow)
