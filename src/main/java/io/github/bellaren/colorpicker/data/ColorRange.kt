package io.github.bellaren.colorpicker.data

// The six sixths of the hue circle, in order.
enum class ColorRange { RedToYellow, YellowToGreen, GreenToCyan, CyanToBlue, BlueToPurple, PurpleToRed }
