package com.obdevik.promotion.model

import android.util.Size

/**
 * Sizes in pixels of a modal and of its buttons' container.
 */
data class PopUpSize(val size: Size, val buttonsContainerSize: ButtonsContainerSize)

data class ButtonsContainerSize(val paddingH: Int, val paddingV: Int, val buttonSize: Size)
