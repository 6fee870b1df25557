/*
 * Carries one boolean, checkAnswer, fixed at construction.
 */
package ca.sytera.license.bus

class Shaking(val checkAnswer: Boolean)
