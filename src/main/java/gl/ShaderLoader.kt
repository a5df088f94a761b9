package gl

import rs.lib.mp.pixi.MpPixiRenderer

/** The shader at [path] for [renderer]; shaders are shared per path. Must run on the GL thread. */
fun ShaderManager.loadShader(renderer: MpPixiRenderer, path: String): Shader {
    // Throws off the renderer's GL thread before any program can be created.
    renderer.getThreadController().checkThread()
    return getOrCreate(path)
}
