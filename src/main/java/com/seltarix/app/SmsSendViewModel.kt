/*
 * Keeps a single SmsSendState that lives as long as this ViewModel.
 */
package com.seltarix.app

import androidx.lifecycle.ViewModel
import com.seltarix.app.auth.SmsSendState

class SmsSendViewModel : ViewModel() {
    internal val state = SmsSendState()
}
