/*
 * Lists admins: index returns whatever the mapper's selecctbyjoin query yields, with no filtering,
 * sorting or paging here.
 */
package com.gardevik.etender.system.service;

import com.gardevik.etender.dao.AdminMapper;
import com.gardevik.etender.domain.Admin;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Service class for listing admins.
 */
@Service
public class AdmService {
    private AdminMapper adminMapper;

    public AdmService(AdminMapper adminMapper) {
        this.adminMapper = adminMapper;
    }

    public List<Admin> index() {
        return adminMapper.selecctbyjoin();
    }
}
