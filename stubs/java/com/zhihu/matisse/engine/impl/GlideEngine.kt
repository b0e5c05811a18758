// Stand-in for com.zhihu.matisse.engine.impl.GlideEngine (Matisse is served only by
// jitpack/jcenter): the Glide-backed ImageEngine the callers pass; unused by the system picker.
package com.zhihu.matisse.engine.impl

import com.zhihu.matisse.engine.ImageEngine

class GlideEngine : ImageEngine
