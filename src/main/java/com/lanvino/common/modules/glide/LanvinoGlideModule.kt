package com.lanvino.common.modules.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/** The app's Glide set-up; Glide's compiler makes GlideApp from it. */
@GlideModule
class LanvinoGlideModule : AppGlideModule()
