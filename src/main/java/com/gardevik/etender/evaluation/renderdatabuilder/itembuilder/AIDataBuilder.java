/*
 * Declares an empty public class with no fields or methods.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.itembuilder;

public class AIDataBuilder {
}
