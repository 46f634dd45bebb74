/*
 * Marks the first sub-project of a project with a fixed end time and records the given user
 * against it as a new supplier entry. createSubProjectList loads the project's sub-projects
 * through the mapper, updates the first one, and then inserts a Supplier_Subproject row built from
 * the user's details. The class-level @Transactional runs both writes in one transaction.
 */
package com.gardevik.etender.consultants_quoted.service.imp;

import com.gardevik.etender.common.util.DateUtil;
import com.gardevik.etender.consultants_quoted.service.i.SubProjectService;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Supplier_Subproject;
import com.gardevik.etender.domain.User;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "consultants_quoted_SubProjectService")
@Transactional
public class SubProjectServiceImp implements SubProjectService {

    private final SubprojectMapper subprojectMapper;
    private final Supplier_SubprojectMapper supplierSubprojectMapper;

    public SubProjectServiceImp(SubprojectMapper subprojectMapper, Supplier_SubprojectMapper supplierSubprojectMapper) {
        this.subprojectMapper = subprojectMapper;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
    }

    @Override
    public void createSubProjectList(int projectId, User user) {
        List<Subproject> subprojects = loadSubProject(projectId);
        // A null or empty list makes the call a no-op: nothing is updated or inserted, and user is
        // never read.
        if (subprojects != null && !subprojects.isEmpty()) {
            Subproject subproject = subprojects.get(0);
            // The end time is a fixed timestamp parsed from a literal, not derived from the user
            // or the project.
            subproject.setEndtime(DateUtil.parseDate(("2011-11-11 11:11:11")));
            subprojectMapper.updateByPrimaryKeySelective(subproject);

            // The new row takes its subproject id from the entry just updated, two empty-string
            // fields, the user's contact details and the current time.
            Supplier_Subproject supplierSubproject = Supplier_Subproject.createInstance(subproject.getSubprojectid(),
                    user.getName(),
                    user.getEmail(),
                    user.getTelephone(),
                    "",
                    "",
                    user.getAddress(),
                    user.getContactinfo(),
                    user.getUserid(),
                    new Date());
            supplierSubprojectMapper.insertSelective(supplierSubproject);
        }
    }

    private List<Subproject> loadSubProject(Integer projectID) {
        return subprojectMapper.loadSubProject(projectID);
    }

}
