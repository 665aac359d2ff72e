/*
 * Shows the rating dialog driven by RateBarViewModel. Clicks on the stars and buttons go to the
 * view model, its UI state is redrawn into the views, and its events open the store, open the
 * support email or complete the flow. The close buttons, cancelling and both outbound routes all
 * call viewModel.finish. The FlowCompleted event hands the result to onComplete and dismisses the
 * dialog. The theme comes from the arguments and is read in onCreate, before the dialog is built.
 */
package com.telriro.premiumhelper.ui.rate

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.databinding.PhRateUsStarsBinding
import com.telriro.premiumhelper.util.ContactSupport
import kotlinx.coroutines.launch

/**
 * The star rating dialog: five stars lead to the store, fewer to the feedback form.
 */
internal class RateBarDialog : AppCompatDialogFragment() {

    /**
     * Set after creation by RateHelper.showRateDialog. It lives only in this instance, not in the
     * arguments.
     */
    var onComplete: ((RateHelper.RateUi) -> Unit)? = null

    private val viewModel: RateBarViewModel by viewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = PhRateUsStarsBinding.inflate(layoutInflater)
        val stars = listOf(binding.ivReaction1, binding.ivReaction2, binding.ivReaction3, binding.ivReaction4, binding.ivReaction5)
        val onStarSelected = listOf(
            viewModel::star1Selected, viewModel::star2Selected, viewModel::star3Selected, viewModel::star4Selected, viewModel::star5Selected
        )
        // The two lists share positions, so the star at index 2 calls star3Selected.
        stars.forEachIndexed { index, star -> star.setOnClickListener { onStarSelected[index]() } }
        binding.rateDialogDismissButton.setOnClickListener { viewModel.finish() }
        binding.rateDialogNegativeButton.setOnClickListener { viewModel.finish() }
        binding.rateDialogPositiveButton.setOnClickListener { viewModel.onRate() }
        binding.btnSendFeedback.setOnClickListener { viewModel.onFeedback() }

        val styleHelper = RateBarButtonStyleHelper()
        val style = RateDialogConfiguration.DEFAULT_STYLE
        // Collected in the fragment's lifecycle scope, so updates stop when the fragment is
        // destroyed.
        lifecycleScope.launch {
            viewModel.uiState.collect { state ->
                listOf(state.star1Selected, state.star2Selected, state.star3Selected, state.star4Selected, state.star5Selected)
                    .forEachIndexed { index, selected -> stars[index].isSelected = selected }
                binding.btnSendFeedback.isVisible = state.showStars
                binding.btnSendFeedback.setText(state.feedbackTextRes)
                binding.tvHint.isVisible = state.showHint
                binding.ivArrowHint.isVisible = state.showHint
                binding.rateDialogPositiveButton.isEnabled = state.rateEnabled
                // The button's drawable follows rateEnabled: a ripple in the default style's
                // colours when enabled, and the disabled drawable otherwise.
                binding.rateDialogPositiveButton.background = if (state.rateEnabled) {
                    styleHelper.createRippleDrawable(requireContext(), style, style)
                } else {
                    styleHelper.createDisabledDrawable(requireContext(), style)
                }
            }
        }
        lifecycleScope.launch {
            viewModel.rateDialogEvents.collect { event ->
                when (event) {
                    is RateBarEvent.SendToGooglePlay -> {
                        PremiumHelper.getInstance().utils.openUrl(
                            requireActivity(), "https://play.google.com/store/apps/details?id=${requireContext().packageName}"
                        )
                        viewModel.finish()
                    }

                    is RateBarEvent.SendToSupport -> {
                        ContactSupport.sendEmail(requireActivity(), event.supportEmail, event.supportVipEmail)
                        viewModel.finish()
                    }

                    is RateBarEvent.FlowCompleted -> {
                        onComplete?.invoke(event.rateUi)
                        dismiss()
                    }
                }
            }
        }
        // The dialog uses the theme set through setStyle in onCreate, which runs before
        // onCreateDialog.
        return AppCompatDialog(requireContext(), theme).apply { setContentView(binding.root) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A theme of 0 or less keeps the default style, and a missing argument reads as 0.
        requireArguments().getInt(ARG_THEME).takeIf { it > 0 }?.let { setStyle(STYLE_NORMAL, it) }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A back press or an outside touch ends the flow the same way as the dismiss buttons.
        viewModel.finish()
    }

    companion object {
        const val TAG = "RATE_DIALOG"
        private const val ARG_THEME = "theme"

        fun newInstance(source: String?, theme: Int) = RateBarDialog().apply {
            // Both values go in the arguments, so they survive recreation of the fragment.
            arguments = bundleOf("rate_source" to source, ARG_THEME to theme)
        }
    }
}
