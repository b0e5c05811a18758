// Stand-in for com.zhihu.matisse.engine.ImageEngine (Matisse is served only by jitpack/jcenter):
// the image loader a picker grid would use. The system picker that the Matisse stand-in starts draws
// its own grid, so the engine has nothing to do.
package com.zhihu.matisse.engine

interface ImageEngine
