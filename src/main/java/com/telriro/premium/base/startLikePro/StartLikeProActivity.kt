/*
 * Subclasses PremiumActivity, supplying a StartLikeProViewModel resolved lazily through
 * viewModels().
 */
package com.telriro.premium.base.startLikePro

import androidx.activity.viewModels
import com.telriro.premium.base.PremiumActivity

class StartLikeProActivity : PremiumActivity() {
    override val viewModel : StartLikeProViewModel by viewModels()
}
