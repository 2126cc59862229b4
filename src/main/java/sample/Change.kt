/*
 * Holds one undo or redo step: a grid position and text.
 */
package sample

data class Change(
    var i: Int,
    var j: Int,
    var old: String
)
