/*
 * Subclasses PremiumActivity, supplying a RelaunchViewModel resolved lazily through viewModels().
 */
package com.telriro.premium.base.relaunch

import androidx.activity.viewModels
import com.telriro.premium.base.PremiumActivity

class RelaunchActivity : PremiumActivity() {
    override val viewModel: RelaunchViewModel  by viewModels()

}
