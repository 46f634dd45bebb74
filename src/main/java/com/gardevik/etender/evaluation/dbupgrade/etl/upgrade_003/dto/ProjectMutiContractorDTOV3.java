/*
 * Adds no fields or behavior: the constructor passes project id, round id, email and user id
 * straight to ProjectMutiContractorDTO, giving upgrade 003 its own type name.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto;

import com.gardevik.etender.evaluation.dto.ProjectMutiContractorDTO;

/**
 * 某工程某轮次的一个投标人 (升级 003 用的名字, 与 ProjectMutiContractorDTO 相同)
 */
public class ProjectMutiContractorDTOV3 extends ProjectMutiContractorDTO {

    public ProjectMutiContractorDTOV3(int projectId, int mutiRoundsId, String userEmail, String userId) {
        super(projectId, mutiRoundsId, userEmail, userId);
    }
}
