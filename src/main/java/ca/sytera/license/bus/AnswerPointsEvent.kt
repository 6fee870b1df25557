/*
 * Carries a point count and two positions, all reassignable after construction.
 */
package ca.sytera.license.bus

class AnswerPointsEvent(
    var points: Int,
    var tappedPosition: Int,
    var truePosition: Int
)
