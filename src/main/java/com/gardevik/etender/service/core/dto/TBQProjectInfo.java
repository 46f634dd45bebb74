/*
 * Collects the identifying details of an imported project, with references to its old and new
 * stored records.
 */
package com.gardevik.etender.service.core.dto;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.User;
import com.google.common.hash.Hashing;

public class TBQProjectInfo {

    public User user;

    public String name;

    public int tbqProjectID;

    public byte accuracy;

    public String tbqProjectGUID;

    public String md5;

    public boolean isNewProject = true;

    //导入或更新后的对象
    public Project_Query newProject;

    //旧对象
    public Project_Query oldProject;

    /**
     * Requires name, GUID and md5 to be non-null and the project ID to be non-zero. md5 is set
     * only by md5(), so call that first.
     */
    public boolean valid() {
        return null != name
                && 0 != tbqProjectID
                && null != tbqProjectGUID
                && null != md5;
    }

    /**
     * Hashes the object's JSON text, encoded with the platform default charset.
     */
    public void md5(JSONObject jsonObject) {
        md5 = Hashing.md5().hashBytes(jsonObject.toJSONString().getBytes()).toString();
    }
}
