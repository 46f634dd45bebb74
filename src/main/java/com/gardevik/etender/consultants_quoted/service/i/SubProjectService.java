/*
 * Builds the sub-project list for a given id on behalf of a user.
 */
package com.gardevik.etender.consultants_quoted.service.i;

import com.gardevik.etender.domain.User;

public interface SubProjectService {
    void createSubProjectList(int id, User user);
}
