package de.melvivo.wifiarmap.core.model

/** 3D-Position in Metern (Y = oben). */
data class Pose3(val x: Float, val y: Float, val z: Float)
