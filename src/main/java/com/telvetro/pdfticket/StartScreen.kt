package com.telvetro.pdfticket

/**
 * Top-level mutable var, so a single value is shared by all code in the process.
 */
var uri: String = ""
