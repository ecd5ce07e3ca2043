/*
 * Three button style variants, with ordinals running from PRIMARY (0) to OUTLINE (2).
 */
package com.example.massyca.ui.components

enum class MassycaButtonStyle { PRIMARY, SECONDARY, OUTLINE }
