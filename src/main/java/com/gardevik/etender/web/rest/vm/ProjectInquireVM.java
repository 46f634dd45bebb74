/*
 * Bundles subprojects, suppliers, their subproject-subcontractor pairings, trade and level filters
 * and the current project id into one view object.
 */
package com.gardevik.etender.web.rest.vm;

import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.service.dto.SubProject_Subcontractor;

import java.util.List;
import java.util.Set;

public class ProjectInquireVM {
    public List<Subproject> subProjects;
    public List<Supplier> suppliers;
    public List<SubProject_Subcontractor> subProject_Subcontractors;
    /**
     * These are sets, so a repeated trade or level filter value is held once.
     */
    public Set<String> tradeFilters;
    public Set<String> levelFilters;
    public int currentProjectID;
}
