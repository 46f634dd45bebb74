/*
 * Holds a project's and its user's details during the v3 upgrade as plain public fields with no
 * behaviour. isNewProject starts as true, and newProjectV3 and oldProjectV3 carry the v3 project
 * records beside the flat fields.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto;

import com.gardevik.etender.domain.User;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

public class EvaluationProjectInfoV3 {
    public User user;
    public String name;
    public String userInfo;
    public String version;
    public String projectguid;
    public Integer projectid;
    public String softVersion;
    public String datetime;
    public String usergid;
    public String userId;
    public int sumType;
    public int areaType;
    public String guid;
    public int type;
    public boolean isNewProject = true;
    public JsonDBObjects_v3.Project_v3 newProjectV3;
    public JsonDBObjects_v3.Project_v3 oldProjectV3;
    public String companyName;
    public String email;
    public String userName;
    public String phone;
    public int sourceFrom;
}
