/*
 * Plain holder for a project's descriptive fields, all kept as strings.
 */
package com.gardevik.etender.system.web.rest.vm;

public class ProjectInfoVM {

    public String name;
    public String code;
    public String type;
    public String supervisor;
    public String floorArea;
}
