/*
 * Holds one answered question with its earned points and chosen position.
 */
package ca.sytera.license.Results

class ResultElement(var row: Array<String>, var answerPoints: Int, var answer: Int)
