package com.obdevik.promotion

/**
 * Renaming this file or its keys loses access to previously stored values.
 */
const val SHARED_PREFERENCE = "obdevik_prefs"
const val PROMPT_ID_KEY = "PROMPT_ID_KEY"
const val SKU_ID_KEY = "SKU_ID_KEY"
const val SCREEN_NAME_KEY = "SCREEN_NAME_KEY"
