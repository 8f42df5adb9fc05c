package com.ralleren.ivo.enumuration

/**
 * The way a face is turned; the first letter of each name is used as its short form.
 */
enum class FaceDirection {
    FRONT,
    LEFT,
    RIGHT,
    UP,
    DOWN
}
