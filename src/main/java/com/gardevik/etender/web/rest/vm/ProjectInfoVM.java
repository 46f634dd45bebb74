package com.gardevik.etender.web.rest.vm;

/**
 * View Model object for project information.
 */
public class ProjectInfoVM {
    public String name;
    public String code;
    public String type;
    public String supervisor;
    /**
     * floorArea is kept as text, and no numeric format or unit is checked here.
     */
    public String floorArea;
}
