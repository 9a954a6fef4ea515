/*
 * Declares three constants in the order BEGINNING, MIDDLE, AFTER_DOT, so their ordinals run 0 to
 * 2.
 */
package app.text

enum class WordPosition {
    BEGINNING,
    MIDDLE,
    AFTER_DOT
}
