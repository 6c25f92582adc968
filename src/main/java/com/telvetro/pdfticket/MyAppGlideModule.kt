/*
 * Marks the app's AppGlideModule so Glide's annotation processor generates its API.
 */
package com.telvetro.pdfticket

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule()
