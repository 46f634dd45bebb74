/*
 * Gathers one project's inquiry screen data: the current project id, the level and trade filter
 * sets, and the suppliers, subproject–subcontractor links and subprojects it lists.
 */
package com.gardevik.etender.system.web.rest.vm;

import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.dto.SubProject_Subcontractor;

import java.util.List;
import java.util.Set;

/**
 * 某个项目中询价专家或客户界面
 */
public class ProjectInquireVM {
    public int currentProjectID;
    public Set<String> levelFilters;
    public Set<String> tradeFilters;
    public List<Supplier> suppliers;
    public List<SubProject_Subcontractor> subProject_Subcontractors;
    public List<Subproject> subProjects;
}
