package com.gardevik.etender.system.web.rest.vm;

/**
 * Plain public fields; a projectId of 0 has the meaning noted beside it.
 */
public class UserNameDto {
    public int projectId; //0 show old project and old sub_project info
    public int subPorjectId;
    public String userId;
    public String changeName;
}
