package com.gardevik.etender.dto;

/**
 * 分包工程与分包商的对应 (SubProjectService.getSubProjectSubcontractorMapping), 成员随 SubProjectService 的实现补充
 */
public class SubProject_Subcontractor {
}
