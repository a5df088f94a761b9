/*
 * Reuses WindowController unchanged for popups hosted by a WindowHost.
 */
package app.main

import windows.WindowController
import windows.WindowHost

class PopupWindowWrapper(win: WindowHost) : WindowController(win)
