/*
 * Contract for deleting an evaluation project by its guid.
 */
package com.gardevik.etender.evaluation.service;

public interface EvaluationProjectService {

    void deleteProject(String guid);

}
