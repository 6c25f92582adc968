package com.telvetro.pdfticket

import com.bumptech.glide.module.AppGlideModule

/**
 * Empty AppGlideModule subclass that adds no Glide configuration of its own.
 */
class MyAppGlideModule : AppGlideModule()
